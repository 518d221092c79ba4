/*
 * Tests CertificateChainValidator in its collection variant, which completes a presented chain up
 * to a trusted certificate and returns it. The chain root, intermediate and leaf is built once, in
 * makeChain. PKIXChainValidatorTest reuses these static fields. A refusal comes as
 * ChainValidationException, and assertRefusedAt checks that it names the certificate that failed.
 * The tests cover the signature, CA status, path length, key usage, validity time, extended key
 * usage and algorithm constraints.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CollectionChainValidatorTest {

    /**
     * The extended key usage OID for TLS server authentication.
     */
    static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";

    /**
     * These are static and filled by makeChain, so PKIXChainValidatorTest must call makeChain
     * before it reads them.
     */
    static TestCerts rootKeys;
    static TestCerts interKeys;
    static X509Certificate root;
    static X509Certificate inter;
    static X509Certificate leaf;

    @BeforeAll
    static void makeChain() throws Exception {
        // The root allows certificate signing. The intermediate carries no key usage extension, so
        // nothing restricts what its key may sign.
        rootKeys = new TestCerts("CN=Root").ca(null).keyUsage(KeyUsage.keyCertSign);
        root = rootKeys.selfSigned();
        interKeys = new TestCerts("CN=Intermediate").ca(null);
        inter = interKeys.signedBy(rootKeys);
        leaf = new TestCerts("CN=leaf").signedBy(interKeys);
    }

    static CertificateChainValidator validator(X509Certificate... trusted) {
        return CertificateChainValidator.createFromCollection(CertificateChainValidator.ALGORITHM_NAME,
                CertificateChainValidator.VARIANT_COLLECTION, List.of(trusted));
    }

    static void assertRefusedAt(X509Certificate cert, CertificateChainValidator validator, X509Certificate... chain) {
        ChainValidationException e = assertThrows(ChainValidationException.class, () -> validator.validate(chain));
        // The refusal must name this exact certificate object, not merely some certificate of the
        // chain.
        assertSame(cert, e.getCertificate());
    }

    @Test
    void chainIsCompletedWithItsTrustedIssuer() throws Exception {
        // The trusted root is appended to the returned chain when it is not presented.
        assertArrayEquals(new X509Certificate[] { leaf, inter, root },
                validator(root).validate(new X509Certificate[] { leaf, inter }));
        // A chain that already ends at the anchor comes back as it is, with no extra certificates
        // needed.
        assertArrayEquals(new X509Certificate[] { leaf, inter, root },
                validator(root).validateWithCollection(new X509Certificate[] { leaf, inter, root }, List.of()));
        // A trusted certificate presented alone is a complete chain.
        assertArrayEquals(new X509Certificate[] { root }, validator(root).validate(new X509Certificate[] { root }));
        X509Certificate other = new TestCerts("CN=Other").ca(null).selfSigned();
        // The unrelated certificate after the anchor is dropped from the result.
        assertArrayEquals(new X509Certificate[] { leaf, inter, root },
                validator(root).validate(new X509Certificate[] { leaf, inter, root, other }));
    }

    @Test
    void trustStoreGivesTheTrustedCertificates() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // A certificate entry of the store becomes a trusted certificate.
        store.setCertificateEntry("root", root);
        CertificateChainValidator validator = CertificateChainValidator.createFromStore(
                CertificateChainValidator.ALGORITHM_NAME, CertificateChainValidator.VARIANT_COLLECTION, store);
        assertArrayEquals(new X509Certificate[] { leaf, inter, root },
                validator.validate(new X509Certificate[] { leaf, inter }));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        // For a key entry, the first certificate of its chain, inter, is the one trusted.
        // Validation therefore stops at inter and does not append root.
        keys.setKeyEntry("inter", interKeys.keys.getPrivate(), "pw".toCharArray(), new X509Certificate[] { inter, root });
        assertArrayEquals(new X509Certificate[] { leaf, inter }, CertificateChainValidator.createFromStore(
                CertificateChainValidator.ALGORITHM_NAME, CertificateChainValidator.VARIANT_COLLECTION, keys)
                .validate(new X509Certificate[] { leaf }));
    }

    @Test
    void chainWithoutTrustedIssuerIsRefused() throws Exception {
        X509Certificate other = new TestCerts("CN=Other").ca(null).selfSigned();
        assertThrows(ChainValidationException.class,
                () -> validator(other).validate(new X509Certificate[] { leaf, inter }));
        // A self-signed certificate is refused when it is not among the trusted ones.
        assertThrows(ChainValidationException.class,
                () -> validator(other).validate(new X509Certificate[] { root }));
    }

    @Test
    void badSignatureIsRefused() throws Exception {
        // The certificate names the intermediate as its issuer but is signed by an unrelated key,
        // so its signature check fails.
        X509Certificate forged = new TestCerts("CN=forged").signedBy("CN=Intermediate",
                new TestCerts("CN=x").keys.getPrivate());
        assertRefusedAt(forged, validator(root), forged, inter);
    }

    @Test
    void issuerMustBeCaWithPathLengthAndKeyUsageAllowingIt() throws Exception {
        // Without the CA call, no basic constraints extension is written. A certificate issued
        // under notCa is then refused, and the refusal names notCa.
        TestCerts notCa = new TestCerts("CN=NotCa");
        X509Certificate notCaCert = notCa.signedBy(rootKeys);
        assertRefusedAt(notCaCert, validator(root), new TestCerts("CN=a").signedBy(notCa), notCaCert);

        // Key usage is present but lacks keyCertSign, so this CA may not sign certificates.
        TestCerts noSigning = new TestCerts("CN=NoSigning").ca(null).keyUsage(KeyUsage.digitalSignature);
        X509Certificate noSigningCert = noSigning.signedBy(rootKeys);
        assertRefusedAt(noSigningCert, validator(root), new TestCerts("CN=b").signedBy(noSigning), noSigningCert);

        // A path length of 0 allows no further CA below Limited. The chain c, Below, Limited, root
        // puts the CA Below there, so the refusal names Below.
        TestCerts limited = new TestCerts("CN=Limited").ca(0);
        X509Certificate limitedCert = limited.signedBy(rootKeys);
        TestCerts below = new TestCerts("CN=Below").ca(null);
        X509Certificate belowCert = below.signedBy(limited);
        assertRefusedAt(belowCert, validator(root), new TestCerts("CN=c").signedBy(below), belowCert, limitedCert);
    }

    @Test
    void expiredAnchorAndValidationTimeAreChecked() throws Exception {
        // The validity ran from ten days ago until one day ago. An expired anchor is itself
        // refused, and the refusal names it.
        TestCerts expiredKeys = new TestCerts("CN=Expired").ca(null)
                .validity(new Date(System.currentTimeMillis() - 10 * TestCerts.DAY),
                        new Date(System.currentTimeMillis() - TestCerts.DAY));
        X509Certificate expired = expiredKeys.selfSigned();
        X509Certificate expiredLeaf = new TestCerts("CN=d").signedBy(expiredKeys);
        assertRefusedAt(expired, validator(expired), expiredLeaf, expired);

        CertificateChainValidator validator = validator(root);
        // Thirty days back falls before the notBefore of the chain's certificates, which is one
        // day before each was made, so validation at that time fails.
        validator.setTimestamp(new Date(System.currentTimeMillis() - 30 * TestCerts.DAY));
        assertThrows(ChainValidationException.class, () -> validator.validate(new X509Certificate[] { leaf, inter }));
    }

    @Test
    void endEntityMustAllowTheRequestedExtendedKeyUsage() throws Exception {
        X509Certificate server = new TestCerts("CN=server").extendedKeyUsage(SERVER_AUTH).signedBy(interKeys);
        // 2.5.29.37.0 is anyExtendedKeyUsage, which allows any purpose.
        X509Certificate any = new TestCerts("CN=any").extendedKeyUsage("2.5.29.37.0").signedBy(interKeys);
        // This OID is TLS client authentication, which does not cover server use.
        X509Certificate client = new TestCerts("CN=client").extendedKeyUsage("1.3.6.1.5.5.7.3.2").signedBy(interKeys);
        CertificateChainValidator validator = validator(root);
        validator.validateWithObject(new X509Certificate[] { server, inter }, null, SERVER_AUTH);
        validator.validateWithObject(new X509Certificate[] { any, inter }, null, SERVER_AUTH);
        // The leaf has no extended key usage extension, so no purpose is restricted.
        validator.validateWithObject(new X509Certificate[] { leaf, inter }, null, SERVER_AUTH);
        // A parameter that is not an OID string applies no extended key usage check.
        validator.validateWithObject(new X509Certificate[] { client, inter }, null, new Object());
        ChainValidationException e = assertThrows(ChainValidationException.class,
                () -> validator.validateWithObject(new X509Certificate[] { client, inter }, null, SERVER_AUTH));
        assertSame(client, e.getCertificate());
    }

    /**
     * Constraints that permit no algorithm or key, so any certificate checked against them is
     * refused.
     */
    static final AlgorithmConstraints PERMIT_NOTHING = new AlgorithmConstraints() {
        public boolean permits(Set<CryptoPrimitive> p, String algorithm, AlgorithmParameters a) {
            return false;
        }

        public boolean permits(Set<CryptoPrimitive> p, Key key) {
            return false;
        }

        public boolean permits(Set<CryptoPrimitive> p, String algorithm, Key key, AlgorithmParameters a) {
            return false;
        }
    };

    @Test
    void algorithmConstraintsAreApplied() throws Exception {
        ChainValidationException e = assertThrows(ChainValidationException.class, () -> validator(root)
                .validateWithConstraints(new X509Certificate[] { leaf, inter }, null, PERMIT_NOTHING, null));
        // The refusal names inter, the certificate next to the anchor, rather than the leaf.
        assertSame(inter, e.getCertificate());
    }

    @Test
    void unknownVariantIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> CertificateChainValidator.createFromCollection(
                CertificateChainValidator.ALGORITHM_NAME, "no such variant", List.of(root)));
    }
}
