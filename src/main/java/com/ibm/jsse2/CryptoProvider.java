/*
 * Hands out JCA ciphers, key generators and random generators. The plain getters let the JCA pick
 * the first provider in its order that supports the algorithm. The fallback getters pin the
 * provider named by FALLBACK_PROVIDER and fail with NoSuchAlgorithmException when that provider is
 * not installed.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

/**
 * The cryptographic services, taken in the JCA's provider order; the
 * fallbacks come from the JDK's software provider.
 */
final class CryptoProvider {

    private static final String FALLBACK_PROVIDER = "SunJCE";

    private CryptoProvider() {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm);
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }

    static Cipher getFallbackCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation, fallbackProvider());
    }

    static KeyGenerator getFallbackKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm, fallbackProvider());
    }

    /**
     * Security.getProvider returns null for a provider that is not installed. Turning that into
     * NoSuchAlgorithmException lets callers handle it like any unsupported algorithm, the
     * exception the getInstance calls already declare.
     */
    private static Provider fallbackProvider() throws NoSuchAlgorithmException {
        Provider provider = Security.getProvider(FALLBACK_PROVIDER);
        if (provider == null) {
            throw new NoSuchAlgorithmException(FALLBACK_PROVIDER + " is not installed");
        }
        return provider;
    }
}
