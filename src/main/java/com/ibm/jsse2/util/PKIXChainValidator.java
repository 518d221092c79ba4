/*
 * Validates a peer chain with the JDK's PKIX CertPathBuilder. The template parameters are either
 * trust anchors built from trusted certificates with revocation checks off, or parameters the
 * caller supplies. Each doValidate clones the template and targets the chain's first certificate.
 * It offers the chain and any allowed issuers as a collection cert store and, when timestamp is
 * set, uses it as the validation date. It then builds the path and, when constraints are given,
 * runs an AlgorithmChecker over it. Any GeneralSecurityException comes back as a
 * ChainValidationException with CHAIN_FAILED.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * CertificateChainValidator that builds and validates a path with the JDK's
 * PKIX CertPathBuilder.
 */
final class PKIXChainValidator extends CertificateChainValidator {

    /**
     * Template shared by all calls. doValidate works on a clone, so the per-call target, cert
     * store and date never build up here.
     */
    private final PKIXBuilderParameters parameters;

    /*
     * Validates against anchors made of the trusted certificates, without
     * revocation checks.
     */
    PKIXChainValidator(String variant, Collection<X509Certificate> trustedCertificates) {
        this(variant, anchoredParameters(trustedCertificates));
    }

    /*
     * Validates with the given parameters, as they are.
     */
    PKIXChainValidator(String variant, PKIXBuilderParameters parameters) {
        super(VARIANT_PKIX, variant);
        this.parameters = parameters;
    }

    private static PKIXBuilderParameters anchoredParameters(Collection<X509Certificate> trustedCertificates) {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate cert : trustedCertificates) {
            anchors.add(new TrustAnchor(cert, null));
        }
        try {
            // PKIXBuilderParameters throws InvalidAlgorithmParameterException for an empty anchor
            // set, so an empty collection of trusted certificates ends as IllegalArgumentException
            // here.
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, null);
            parameters.setRevocationEnabled(false);
            return parameters;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        // Anchors given only as a name and key hold no certificate, and they are left out of the
        // result.
        List<X509Certificate> certificates = new ArrayList<>();
        for (TrustAnchor anchor : parameters.getTrustAnchors()) {
            if (anchor.getTrustedCert() != null) {
                certificates.add(anchor.getTrustedCert());
            }
        }
        return certificates;
    }

    /*
     * Builds a path from the chain's first certificate through the chain's
     * others and the allowed issuers to an anchor; returns the path's
     * certificates followed by the anchor's certificate.
     */
    @Override
    @SuppressWarnings("deprecation")
    X509Certificate[] doValidate(X509Certificate[] peerCertificateChain, Collection<X509Certificate> allowedIssuers,
            AlgorithmConstraints constraints, Object obj) throws CertificateException {
        try {
            // addCertStore and setTargetCertConstraints change the object they are called on.
            // Calling them on the template itself would grow its list of stores with each
            // validation.
            PKIXBuilderParameters params = (PKIXBuilderParameters) parameters.clone();
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(peerCertificateChain[0]);
            params.setTargetCertConstraints(target);
            // The peer's chain, the target included, together with the allowed issuers, is the
            // pool the builder draws intermediates from.
            List<X509Certificate> certs = new ArrayList<>(Arrays.asList(peerCertificateChain));
            if (allowedIssuers != null) {
                certs.addAll(allowedIssuers);
            }
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
            if (timestamp != null) {
                params.setDate(timestamp);
            }
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX")
                    .build(params);
            List<? extends Certificate> path = result.getCertPath().getCertificates();
            TrustAnchor anchor = result.getTrustAnchor();
            if (constraints != null) {
                AlgorithmChecker checker = new AlgorithmChecker(anchor, constraints);
                // Goes from the certificate nearest the anchor down to the target, the order a
                // PKIXCertPathChecker sees in non-forward checking. The empty set claims no
                // unresolved critical extensions.
                for (int i = path.size() - 1; i >= 0; i--) {
                    checker.check(path.get(i), Collections.<String>emptySet());
                }
            }
            List<X509Certificate> validated = new ArrayList<>();
            for (Certificate cert : path) {
                validated.add((X509Certificate) cert);
            }
            // The builder's path leaves out the anchor, so its certificate is appended. For
            // example, a target and one intermediate under a root give three entries; an anchor
            // without a certificate adds nothing.
            if (anchor.getTrustedCert() != null) {
                validated.add(anchor.getTrustedCert());
            }
            return validated.toArray(EMPTY_CHAIN);
        } catch (GeneralSecurityException e) {
            // The chain's first certificate is reported, whichever certificate the builder
            // actually stopped at.
            throw new ChainValidationException(e.getMessage(), ChainValidationException.CHAIN_FAILED,
                    peerCertificateChain[0], e);
        }
    }
}
