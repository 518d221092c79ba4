package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * A certificate chain validator. Instances are obtained from the static
 * factory methods for a given variant.
 */
public abstract class CertificateChainValidator {

    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

    @SuppressWarnings("nls")
    private static final String[] MESSAGES = {
            decode(""),
            decode(""),
    };

    public static final String ALGORITHM_NAME;
    public static final String KEY_PURPOSE;
    public static final String VARIANT_PKIX;
    public static final String VARIANT_COLLECTION;
    public static final String ANCHOR_TYPE;
    public static final String REVOCATION_NAME;
    public static final String VALIDATOR_NAME;
    public static final String EXTENSION_NAME;
    public static final String DEFAULT_VARIANT;
    static {
        ALGORITHM_NAME = decode("");
        KEY_PURPOSE = decode("");
        VARIANT_PKIX = decode("");
        VARIANT_COLLECTION = decode("");
        ANCHOR_TYPE = decode("");
        REVOCATION_NAME = decode("");
        VALIDATOR_NAME = decode("");
        EXTENSION_NAME = decode("");
        DEFAULT_VARIANT = decode("");
    }

    // Reverses the XOR masking applied to the stored strings.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 85;
                    break;
                default:
                    mask = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Deprecated timestamp, set via {@link #setTimestamp(Date)}.
     */
    @SuppressWarnings("dep-ann")
    @Deprecated
    volatile Date timestamp;

    final CertificateChecker pkixChecker;
    final String variant;

    CertificateChainValidator(String algorithm, final String variant) {
        this.variant = variant;
        pkixChecker = CertificateChecker.create(algorithm, variant);
    }

    /**
     * Create a certificate chain validator from a key store containing trusted
     * certificates. The provided keystore is merely taken as a collection of
     * trusted certificates.
     *
     * @param algorithm
     *            policy
     * @param variant
     *            type
     * @param keystore
     *            with trusted certificates
     */
    public static CertificateChainValidator createFromStore(String algorithm, String variant, KeyStore keystore) {
        return createFromCollection(algorithm, variant, KeyStoreCertificates.trustedCertificates(keystore));
    }

    /**
     * Create a certificate chain validator from a collection of trusted
     * certificates.
     *
     * @param algorithm
     *            policy
     * @param variant
     *            type
     * @param trustedCertificates
     *            a collection of trusted certificates
     */
    public static CertificateChainValidator createFromCollection(String algorithm, String variant,
            Collection<X509Certificate> trustedCertificates) {
        if (variant.equals(VARIANT_COLLECTION)) {
            return new CollectionChainValidator(algorithm, trustedCertificates);
        } else if (variant.equals(VARIANT_PKIX)) {
            return new PKIXChainValidator(algorithm, trustedCertificates);
        } else {
            throw new IllegalArgumentException(MESSAGES[1] + variant);
        }
    }

    /**
     * Create a PKIX certificate chain validator from PKIX builder parameters.
     *
     * @param algorithm
     *            policy
     * @param variant
     *            type, must be the PKIX variant
     * @param parameters
     *            PKIX builder parameters
     */
    public static CertificateChainValidator createFromParameters(String algorithm, String variant,
            PKIXBuilderParameters parameters) {
        if (!variant.equals(VARIANT_PKIX)) {
            throw new IllegalArgumentException(MESSAGES[0]);
        }
        return new PKIXChainValidator(algorithm, parameters);
    }

    /**
     * Validate a certificate chain received from a peer.
     *
     * @param peerCertificateChain
     *            from peer, starting with peer certificate
     * @return validated chain
     * @throws CertificateException
     *             if the chain doesn't fit the configured validation profile
     */
    public final X509Certificate[] validate(X509Certificate[] peerCertificateChain) throws CertificateException {
        return validateWithObject(peerCertificateChain, null, null);
    }

    /**
     * Validate a certificate chain with an additional collection of
     * certificates.
     *
     * @param peerCertificateChain
     *            from peer, starting with peer certificate
     * @param allowedIssuers
     *            a collection of certificates passed to the validation
     * @return validated chain
     * @throws CertificateException
     *             if the chain doesn't fit the configured validation profile
     */
    public final X509Certificate[] validateWithCollection(X509Certificate[] peerCertificateChain,
            Collection<X509Certificate> allowedIssuers)
            throws CertificateException {
        return validateWithObject(peerCertificateChain, allowedIssuers, null);
    }

    /**
     * Validate a certificate chain with an additional collection of
     * certificates and a contextual object.
     *
     * @param peerCertificateChain
     *            from peer, starting with peer certificate
     * @param allowedIssuers
     *            a collection of certificates passed to the validation
     * @param obj
     *            an object holding context information
     * @return validated chain
     * @throws CertificateException
     *             if the chain doesn't fit the configured validation profile
     */
    public final X509Certificate[] validateWithObject(X509Certificate[] peerCertificateChain,
            Collection<X509Certificate> allowedIssuers, Object obj) throws CertificateException {
        return validateWithConstraints(peerCertificateChain, allowedIssuers, null, obj);
    }

    /**
     * Validate a certificate chain with an additional collection of
     * certificates, algorithm constraints and a contextual object. If the
     * validated chain has more than one certificate, its first certificate is
     * additionally checked.
     *
     * @param peerCertificateChain
     *            from peer, starting with peer certificate
     * @param allowedIssuers
     *            a collection of certificates passed to the validation
     * @param constraints
     *            algorithm constraints
     * @param obj
     *            an object holding context information
     * @return validated chain
     * @throws CertificateException
     *             if the chain doesn't fit the configured validation profile
     */
    public final X509Certificate[] validateWithConstraints(X509Certificate[] peerCertificateChain,
            Collection<X509Certificate> allowedIssuers, AlgorithmConstraints constraints, Object obj)
            throws CertificateException {
        X509Certificate[] validatedChain = doValidate(peerCertificateChain, allowedIssuers, constraints, obj);
        if (validatedChain.length > 1) {
            pkixChecker.check(validatedChain[0], obj);
        }
        return validatedChain;
    }

    /**
     * Performs the variant-specific validation of a certificate chain.
     *
     * @param peerCertificateChain
     *            the certificate chain supplied by the peer
     * @param allowedIssuers
     *            a collection of certificates passed to the validation
     * @param constraints
     *            algorithm constraints
     * @param obj
     *            an object holding context information
     * @throws CertificateException
     *             if the certificate chain does not satisfy the policy
     */
    abstract X509Certificate[] doValidate(X509Certificate[] peerCertificateChain,
            Collection<X509Certificate> allowedIssuers, AlgorithmConstraints constraints, Object obj)
            throws CertificateException;

    public abstract Collection<X509Certificate> getTrustedCertificates();

    /**
     * Sets the deprecated timestamp.
     */
    @SuppressWarnings("dep-ann")
    @Deprecated
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
