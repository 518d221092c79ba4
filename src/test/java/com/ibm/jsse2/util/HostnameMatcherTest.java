/*
 * Tests HostnameMatcher in its two modes. The token mode lets a wildcard stand in any label, and
 * the partial mode only in the first label. Each test makes self-signed certificates with
 * TestCerts and calls verify, which returns on a match and throws CertificateException otherwise.
 * DNS names take precedence over the common name, and IP literals match only IP address names. A
 * separate test covers picking the most specific common name from an X.500 principal.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class HostnameMatcherTest {

    /**
     * Both matchers are stateless here and shared by every test.
     */
    private static final HostnameMatcher TOKEN = HostnameMatcher.forMode(HostnameMatcher.TOKEN_MODE);
    private static final HostnameMatcher PARTIAL = HostnameMatcher.forMode(HostnameMatcher.PARTIAL_MODE);

    private static X509Certificate cert(TestCerts spec) throws Exception {
        return spec.selfSigned();
    }

    @Test
    void dnsNamesMatchExactlyAndWithWildcard() throws Exception {
        // The CN differs from both DNS names and is not consulted, because the certificate has DNS
        // names.
        X509Certificate cert = cert(new TestCerts("CN=ignored.example.org").dns("www.example.com").dns("*.example.net"));
        // Matching ignores case.
        TOKEN.verify("WWW.Example.com", cert);
        TOKEN.verify("mail.example.net", cert);
        PARTIAL.verify("mail.example.net", cert);
        assertThrows(CertificateException.class, () -> TOKEN.verify("ignored.example.org", cert));
        // A wildcard covers exactly one label, so two labels in its place fail.
        assertThrows(CertificateException.class, () -> TOKEN.verify("a.b.example.net", cert));
        // The wildcard needs a label to stand in, so the bare parent name fails.
        assertThrows(CertificateException.class, () -> TOKEN.verify("example.net", cert));
        assertThrows(CertificateException.class, () -> PARTIAL.verify("other.com", cert));
    }

    @Test
    void tokenModeMatchesAnyLabelPartialModeTheFirstOnly() throws Exception {
        // The first name has its wildcard in a middle label, and the second has it inside the
        // first label.
        X509Certificate cert = cert(new TestCerts("CN=x").dns("www.*.com").dns("w*w.example.org"));
        TOKEN.verify("www.example.com", cert);
        // The partial mode refuses a wildcard outside the first label.
        assertThrows(CertificateException.class, () -> PARTIAL.verify("www.example.com", cert));
        TOKEN.verify("wxyw.example.org", cert);
        PARTIAL.verify("wxyw.example.org", cert);
        // With "w*w", the label must start and end with w. "xw" starts with x, so it fails.
        assertThrows(CertificateException.class, () -> PARTIAL.verify("xw.example.org", cert));
    }

    @Test
    void commonNameIsUsedOnlyWithoutDnsNames() throws Exception {
        // Without DNS names the common name is used, and the other attributes are ignored.
        TOKEN.verify("host.example.com", cert(new TestCerts("CN=host.example.com, O=Org")));
        // An IP address name alone does not stop the wildcard common name from being used.
        TOKEN.verify("host.example.com", cert(new TestCerts("CN=*.example.com").ip("10.0.0.1")));
        X509Certificate withDns = cert(new TestCerts("CN=host.example.com").dns("other.example.com"));
        assertThrows(CertificateException.class, () -> TOKEN.verify("host.example.com", withDns));
    }

    @Test
    void illFormedNamesAreRefused() throws Exception {
        X509Certificate cert = cert(new TestCerts("CN=x").dns("www.example.com").dns("bad..example.org"));
        // A trailing dot is refused, though the name otherwise matches.
        assertThrows(CertificateException.class, () -> TOKEN.verify("www.example.com.", cert));
        // An empty label is refused, even though the certificate holds the identical name.
        assertThrows(CertificateException.class, () -> TOKEN.verify("bad..example.org", cert));
    }

    @Test
    void ipLiteralsMatchIpNamesOnly() throws Exception {
        X509Certificate cert = cert(new TestCerts("CN=127.0.0.1").dns("127.0.0.2").ip("127.0.0.1").ip("::1"));
        TOKEN.verify("127.0.0.1", cert);
        // IPv6 literals compare by address, so "0:0::1" matches "::1".
        TOKEN.verify("0:0::1", cert);
        assertThrows(CertificateException.class, () -> TOKEN.verify("127.0.0.2", cert));
        X509Certificate noNames = cert(new TestCerts("CN=127.0.0.1"));
        // A common name is never used to match an IP literal.
        assertThrows(CertificateException.class, () -> TOKEN.verify("127.0.0.1", noNames));
    }

    @Test
    void unknownModeIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> HostnameMatcher.forMode((byte) 3));
    }

    @Test
    void principalMatchesByMostSpecificCommonName() {
        // In this string form the first CN is the most specific one, so Leaf.example.com is chosen
        // and root is not.
        X500Principal principal = new X500Principal("CN=Leaf.example.com, OU=Unit, CN=root");
        assertEquals("Leaf.example.com", HostnameMatcher.principalToString(principal));
        assertTrue(HostnameMatcher.matchesPrincipal("leaf.EXAMPLE.com", principal));
        assertFalse(HostnameMatcher.matchesPrincipal("root", principal));
        // Without a common name, the whole name is returned.
        assertEquals("OU=Unit", HostnameMatcher.principalToString(new X500Principal("OU=Unit")));
    }
}
