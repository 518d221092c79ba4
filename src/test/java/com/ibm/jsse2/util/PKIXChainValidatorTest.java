/*
 * Tests the PKIX variant of CertificateChainValidator. It reuses the root, intermediate and leaf
 * made by CollectionChainValidatorTest. A validator built from PKIXBuilderParameters, or directly
 * from trusted certificates, builds a path to its anchor and returns the completed chain. A failed
 * path build becomes a ChainValidationException that carries the builder's exception as its cause.
 * Validation time and algorithm constraints are checked as in the collection variant.
 */
package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.CollectionChainValidatorTest.PERMIT_NOTHING;
import static com.ibm.jsse2.util.CollectionChainValidatorTest.inter;
import static com.ibm.jsse2.util.CollectionChainValidatorTest.leaf;
import static com.ibm.jsse2.util.CollectionChainValidatorTest.root;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.CertPathBuilderException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PKIXChainValidatorTest {

    @BeforeAll
    static void makeChain() throws Exception {
        // The shared chain lives in static fields of the other test class, which must be filled
        // before these tests read them.
        CollectionChainValidatorTest.makeChain();
    }

    static CertificateChainValidator fromParameters(X509Certificate anchor) throws Exception {
        // The anchor has no name constraints, and no target selector is given.
        PKIXBuilderParameters params = new PKIXBuilderParameters(Set.of(new TrustAnchor(anchor, null)), null);
        // Revocation checking is off, so no revocation status is sought for the test certificates.
        params.setRevocationEnabled(false);
        return CertificateChainValidator.createFromParameters(CertificateChainValidator.ALGORITHM_NAME,
                CertificateChainValidator.VARIANT_PKIX, params);
    }

    @Test
    void parametersValidateAPathToTheirAnchor() throws Exception {
        CertificateChainValidator validator = fromParameters(root);
        assertArrayEquals(new X509Certificate[] { leaf, inter, root },
                validator.validate(new X509Certificate[] { leaf, inter }));
        assertArrayEquals(new X509Certificate[] { leaf, inter, root },
                validator.validateWithCollection(new X509Certificate[] { leaf }, List.of(inter)));
        // The trusted certificates are those of the anchors.
        assertEquals(List.of(root), List.copyOf(validator.getTrustedCertificates()));
    }

    @Test
    void pathWithoutAnchorIsRefusedWithItsCause() throws Exception {
        CertificateChainValidator validator = fromParameters(new TestCerts("CN=Other").ca(null).selfSigned());
        ChainValidationException e = assertThrows(ChainValidationException.class,
                () -> validator.validate(new X509Certificate[] { leaf, inter }));
        assertInstanceOf(CertPathBuilderException.class, e.getCause());
    }

    @Test
    void trustedCertificatesValidateUnderTimeAndConstraints() throws Exception {
        PKIXChainValidator validator = new PKIXChainValidator(CertificateChainValidator.ALGORITHM_NAME, List.of(root));
        X509Certificate[] chain = { leaf, inter };
        assertArrayEquals(new X509Certificate[] { leaf, inter, root }, validator.validate(chain));
        assertThrows(ChainValidationException.class,
                () -> validator.validateWithConstraints(chain, null, PERMIT_NOTHING, null));
        // Thirty days back falls before the certificates' notBefore, so validation at that time
        // fails.
        validator.setTimestamp(new Date(System.currentTimeMillis() - 30 * TestCerts.DAY));
        assertThrows(ChainValidationException.class, () -> validator.validate(chain));
    }

    @Test
    void parametersNeedThePkixVariant() {
        // An unknown variant is refused, even with null parameters.
        assertThrows(IllegalArgumentException.class, () -> CertificateChainValidator.createFromParameters(
                CertificateChainValidator.ALGORITHM_NAME, "no such variant", null));
    }
}
