/*
 * Stand-in for the platform's own X.509 certificate class, which no
 * registry serves. The JDK's certificate factory makes none of these; the
 * static check hands on to the JDK's sun.security.x509.X509CertImpl.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.security.cert.Extension;
import java.security.cert.X509Certificate;

public abstract class X509CertImpl extends X509Certificate {

    /** The certificate's extension with this identifier, or null. */
    public abstract Extension getExtension(ObjectIdentifier id);

    /** Whether the certificate's subject and issuer are the same. */
    public static boolean isSelfIssued(X509Certificate cert) {
        return sun.security.x509.X509CertImpl.isSelfIssued(cert);
    }
}
