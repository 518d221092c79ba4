package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class for extracting certificates from a keystore.
 */
public class KeyStoreCertificates {

    private KeyStoreCertificates() {
    }

    /**
     * Obtain a set of certificates from a keystore: the certificate of each
     * certificate entry and the first certificate of each key entry's chain.
     * Errors while reading the keystore end the collection early.
     *
     * @param keystore
     * @return unordered set of the X.509 certificates found
     */
    public static Set<X509Certificate> trustedCertificates(KeyStore keystore) {
        Set<X509Certificate> certificates = new HashSet<>();
        try {
            for (Enumeration<String> aliases = keystore.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (keystore.isCertificateEntry(alias)) {
                    Certificate cert = keystore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        certificates.add((X509Certificate) cert);
                    }
                } else if (keystore.isKeyEntry(alias)) {
                    // There should be a certificate chain
                    Certificate[] certChain = keystore.getCertificateChain(alias);
                    if (certChain != null && certChain.length > 0 && certChain[0] instanceof X509Certificate) {
                        certificates.add((X509Certificate) certChain[0]);
                    }
                }
            }
        } catch (KeyStoreException e) {}
        return certificates;
    }
}
