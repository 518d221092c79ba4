package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The extra check of a validated chain's first certificate.
 */
final class CertificateChecker {

    private static final String ANY_EXTENDED_KEY_USAGE = "2.5.29.37.0";

    private CertificateChecker() {
    }

    /**
     * Returns the checker for a validator type and variant; the check is the
     * same for all of them.
     */
    static CertificateChecker create(String type, String variant) {
        return new CertificateChecker();
    }

    /**
     * When the context object is a String, it is the extended key usage OID
     * that the certificate must allow; other context objects ask for nothing.
     */
    void check(X509Certificate endEntity, Object parameter) throws CertificateException {
        if (!(parameter instanceof String)) {
            return;
        }
        List<String> usages = endEntity.getExtendedKeyUsage();
        if (usages != null && !usages.contains(parameter) && !usages.contains(ANY_EXTENDED_KEY_USAGE)) {
            throw new ChainValidationException("Extended key usage does not allow " + parameter,
                    ChainValidationException.INVALID_CERT, endEntity);
        }
    }
}
