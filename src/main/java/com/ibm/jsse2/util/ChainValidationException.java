package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * This class is used to indicate an exceptional condition during chain
 * validation. The type enum is an indication of the problem encountered. The
 * exception message and certificate on which the exception occurred are
 * optional.
 */
public class ChainValidationException extends CertificateException {
    private static final long serialVersionUID = -2752173582448460967L;

    /**
     * static throwable types
     */
    public final static Object GENERIC;

    public final static Object POLICY;

    public final static Object INVALID_CERT;

    public final static Object EXPIRED;

    public final static Object NOT_YET_VALID;

    public final static Object SIGNATURE_FAILED;

    public final static Object ISSUER_MISMATCH;

    public final static Object CHAIN_FAILED;

    public final static Object UNTRUSTED;

    static {
        String[] strs = new String[8];
        strs[0] = xorToString("".toCharArray());
        strs[1] = xorToString("".toCharArray());
        strs[2] = xorToString("".toCharArray());
        strs[3] = xorToString("".toCharArray());
        strs[4] = xorToString("".toCharArray());
        strs[5] = xorToString("".toCharArray());
        strs[6] = xorToString("".toCharArray());
        strs[7] = xorToString("".toCharArray());
        GENERIC = strs[0];
        POLICY = strs[1];
        INVALID_CERT = strs[2];
        EXPIRED = strs[3];
        NOT_YET_VALID = strs[4];
        SIGNATURE_FAILED = strs[5];
        ISSUER_MISMATCH = strs[6];
        CHAIN_FAILED = strs[7];

        UNTRUSTED = xorToString("".toCharArray());
    }

    /**
     * The type of this exception.
     */
    private Object type;

    /**
     * which certificate caused the exception
     */
    private X509Certificate cert;

    /**
     * Creates a ChainValidationException with the specified message.
     */
    public ChainValidationException(final String msg) {
        super(msg);
    }

    /**
     * Creates a ChainValidationException with the specified message and cause.
     */
    public ChainValidationException(final String msg, final Throwable cause) {
        super(msg);
        initCause(cause);
    }

    /**
     * Construct a ChainValidationException with the specified validation
     * failure type.
     */
    public ChainValidationException(Object type) {

        this(type, null);

    }

    /**
     * Construct a ChainValidationException with the specified validation
     * failure type and with the specified certificate.
     */
    public ChainValidationException(Object type, X509Certificate cert) {

        super((String) type);

        this.type = type;
        this.cert = cert;

    }

    /**
     * Construct a ChainValidationException with the specified validation
     * failure type, the specified certificate and the specified cause.
     */
    public ChainValidationException(Object type, X509Certificate cert, final Throwable cause) {

        this(type, cert);

        initCause(cause);
    }

    /**
     * Construct a ChainValidationException with the specified message,
     * validation failure type and certificate.
     */
    public ChainValidationException(String message,
                                    Object type, X509Certificate cert) {

        super(message);

        this.type = type;
        this.cert = cert;

    }

    /**
     * Construct a ChainValidationException with the specified message,
     * validation failure type, certificate and cause.
     */
    public ChainValidationException(String message, Object type, X509Certificate cert,
                                    final Throwable cause) {

        this(message, type, cert);

        initCause(cause);
    }

    /**
     * Get the type of this exception
     */
    public Object getType() {
        return type;
    }

    /**
     * Return the certificate for which this exception occurred.
     */
    public X509Certificate getCertificate() {
        return cert;
    }

    /*
     * Decode a string by XORing every char with a mask cycling over
     * five values.
     */
    private static String xorToString(char[] encChars) {
        int targetLength = encChars.length;
        int targetPos = 0;
        while (targetPos < targetLength) {
            int mask;
            switch (targetPos % 5) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 30;
                    break;
                case 3:
                    mask = 103;
                    break;
                default:
                    mask = 74;
                    break;
            }
            encChars[targetPos] ^= mask;
            targetPos++;
        }
        return new String(encChars).intern();
    }
}
