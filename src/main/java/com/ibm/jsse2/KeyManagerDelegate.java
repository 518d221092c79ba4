/*
 * Adapts a plain X509KeyManager to the X509ExtendedKeyManager type by passing each of the six
 * overridden calls, with the same arguments, to the wrapped instance and returning its answer
 * unchanged. It keeps no state of its own.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Presents an X509KeyManager as an X509ExtendedKeyManager; every call
 * goes to the wrapped manager.
 */
final class KeyManagerDelegate extends X509ExtendedKeyManager
{
    /**
     * Set once in the constructor with no null check, so a null manager fails only at the first
     * call.
     */
    private final X509KeyManager delegate;

    KeyManagerDelegate(X509KeyManager delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return delegate.getClientAliases(keyType, issuers);
    }

    /**
     * The engine-based chooser methods are not overridden here, so they keep the
     * X509ExtendedKeyManager defaults.
     */
    @Override
    public String chooseClientAlias(String[] keyType,
                                    Principal[] issuers,
                                    Socket socket)
    {
        return delegate.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return delegate.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType,
                                    Principal[] issuers,
                                    Socket socket)
    {
        return delegate.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        return delegate.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String algorithm)
    {
        return delegate.getPrivateKey(algorithm);
    }
}
