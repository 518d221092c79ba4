package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the message digests of the handshake hash.
 */
final class DigestFactory {

    private DigestFactory() {
    }

    /**
     * Returns a new digest, in the JCA's provider order, whatever the flags.
     */
    static MessageDigest getInstance(String algorithm, int flags) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm);
    }
}
