package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalNames;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

/**
 * Matches host names against the host identities listed in a certificate.
 */
public class HostnameMatcher {

    public static final byte TOKEN_MODE = 1;
    private static final HostnameMatcher TOKEN_MATCHER = new HostnameMatcher(TOKEN_MODE);

    public static final byte PARTIAL_MODE = 2;
    private static final HostnameMatcher PARTIAL_MATCHER = new HostnameMatcher(PARTIAL_MODE);

    private static final int IDN_FLAGS = IDN.USE_STD3_ASCII_RULES;

    private final byte mode;

    private static final String[] MESSAGES = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };
    private static final int IP_SAN_TYPE = 7;

    private HostnameMatcher(byte mode) {
        this.mode = mode;
    }

    // Reverses the XOR masking applied to the stored strings.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 117;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 79;
                    break;
                default:
                    mask = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Get a hostname checker for the specified mode.
     *
     * @param mode
     *            one of {@value #TOKEN_MODE} or {@value #PARTIAL_MODE}
     * @return a hostname checker that implements the specified semantics
     */
    public static HostnameMatcher forMode(byte mode) {
        if (mode == TOKEN_MODE) {
            return TOKEN_MATCHER;
        } else if (mode == PARTIAL_MODE) {
            return PARTIAL_MATCHER;
        } else {
            throw new IllegalArgumentException(MESSAGES[3] + mode);
        }
    }

    /**
     * Matches a host name to the host identities listed in the certificate.
     * IP literals are matched against the IP SANs only. Other host names are
     * matched against the DNS SANs; only if the certificate has no DNS SAN,
     * the most specific CN in the subject distinguished name is used.
     *
     * @param hostname
     *            name of the host to connect to
     * @param certificate
     *            Peer certificate
     * @throws CertificateException
     *             if the specified name is ill-formed or doesn't match any of
     *             the host identities in the certificate
     */
    public void verify(String hostname, X509Certificate certificate) throws CertificateException {
        if (isIpLiteral(hostname)) {
            verifyIpSan(hostname, certificate);
        } else {
            verifyDnsSan(hostname, certificate);
        }
    }

    /**
     * Returns whether a principal matches a hostname.
     *
     * @param hostname
     *            - must not be {@code null}
     * @param principal
     */
    public static boolean matchesPrincipal(String hostname, Principal principal) {
        return hostname.equalsIgnoreCase(principalToString(principal));
    }

    /**
     * Returns the string form of a principal used for hostname matching.
     *
     * @param principal
     *            X.500 name
     */
    public static String principalToString(Principal principal) {
        return PrincipalNames.format(principal);
    }

    private static boolean isIpLiteral(String host) {
        return IPAddressUtil.isIPv4LiteralAddress(host) || IPAddressUtil.isIPv6LiteralAddress(host);
    }

    private static void verifyIpSan(String hostname, X509Certificate certificate) throws CertificateException {
        Collection<List<?>> subjectAltNames = certificate.getSubjectAlternativeNames();
        if (subjectAltNames == null) {
            throw new CertificateException(MESSAGES[5]);
        }
        for (List<?> list : subjectAltNames) {
            // check for raw ip address string value
            if (((Integer) list.get(0)).intValue() == IP_SAN_TYPE) {
                String san = (String) list.get(1);
                if (hostname.equalsIgnoreCase(san)) {
                    return;
                }
                try {
                    // check for resolved ip address value
                    if (InetAddress.getByName(hostname).equals(InetAddress.getByName(san))) {
                        return;
                    }
                } catch (UnknownHostException | SecurityException e) {
                    // Cannot resolve hostname.
                }
            }
        }
        throw new CertificateException(MESSAGES[4] + hostname + MESSAGES[6]);
    }

    private void checkHostname(String hostname) throws IllegalArgumentException {
        Objects.requireNonNull(hostname, MESSAGES[1]);
        String ascii = IDN.toASCII(hostname, IDN_FLAGS);
        if (ascii.isEmpty()) {
            throw new IllegalArgumentException(MESSAGES[0]);
        }
        if (ascii.endsWith(".")) {
            throw new IllegalArgumentException(MESSAGES[2]);
        }
    }

    private void verifyDnsSan(String hostname, X509Certificate certificate)
            throws CertificateException
    {

        try {
            checkHostname(hostname);
        } catch (IllegalArgumentException e) {
            throw new CertificateException(MESSAGES[9] + hostname, e);
        }

        Collection<List<?>> subjectAltNames;

        subjectAltNames = certificate.getSubjectAlternativeNames();
        if (subjectAltNames != null) {
            boolean hasDnsSan = false;
            for (List<?> list : subjectAltNames) {
                if (((Integer) list.get(0)).intValue() == 2) {
                    // See section 4.2.1.6 of RFC 5280
                    hasDnsSan = true;
                    String san = (String) list.get(1);
                    if (matchPattern(hostname, san)) {
                        return;
                    }
                }
            }
            if (hasDnsSan) {
                // If a DNS SAN was present in the certificate but
                // did not match then we cannot complete
                // an accurate match.
                throw new CertificateException(MESSAGES[7] + hostname + MESSAGES[8]);
            }
        }

        //
        // Fall back to the CN for legacy cert support. Will fail if the
        // certificate does not contain a name, or if the name does not
        // match the hostname, or if it is an invalid X.500 format name.
        X500Name x500Name = getX500Name(certificate);
        DerValue derValue = x500Name.findMostSpecificAttribute(X500Name.commonName_oid);
        if (derValue != null) {
            String cn = null;
            try {
                cn = derValue.getAsString();
                if (matchPattern(hostname, cn)) {
                    return;
                }
            } catch (IOException ioe) {
                // Do nothing. If there is a problem getting at the CN,
                // we will simply not believe it.
            }
        }
        throw new CertificateException(MESSAGES[10] + hostname + MESSAGES[6]);
    }

    public static X500Name getX500Name(X509Certificate certificate) throws CertificateParsingException {
        try {
            Principal principal = certificate.getSubjectDN();
            if (principal instanceof X500Name) {
                return (X500Name) principal;
            }
            X500Principal x500Principal = certificate.getSubjectX500Principal();
            return new X500Name(x500Principal.getEncoded());
        } catch (IOException e) {
            throw (CertificateParsingException) new CertificateParsingException().initCause(e);
        }
    }

    private boolean matchPattern(String hostname, String pattern) {
        try {
            checkHostname(pattern.replace('*', 'x'));
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (mode == TOKEN_MODE) {
            return matchTokens(hostname, pattern);
        } else if (mode == PARTIAL_MODE) {
            return matchPartial(hostname, pattern);
        } else {
            return false;
        }
    }

    /**
     * Matches the host name against the pattern component by component; both
     * must have the same number of components and each component must match
     * its wildcard pattern.
     */
    private static boolean matchTokens(String hostname, String pattern) {
        hostname = hostname.toLowerCase(Locale.ENGLISH);
        pattern = pattern.toLowerCase(Locale.ENGLISH);
        StringTokenizer hostnameTokens = new StringTokenizer(hostname, ".");
        StringTokenizer patternTokens = new StringTokenizer(pattern, ".");
        if (hostnameTokens.countTokens() != patternTokens.countTokens()) {
            return false;
        }
        while (hostnameTokens.hasMoreTokens()) {
            if (!matchWildcard(hostnameTokens.nextToken(), patternTokens.nextToken())) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchPartial(String hostname, String pattern) {
        hostname = hostname.toLowerCase(Locale.ENGLISH);
        pattern = pattern.toLowerCase(Locale.ENGLISH);
        int ix = pattern.indexOf(".");
        int jx = hostname.indexOf(".");
        if (ix == -1) {
            ix = pattern.length();
        }
        if (jx == -1) {
            jx = hostname.length();
        }
        String host = hostname.substring(0, jx);
        String part = pattern.substring(0, ix);
        if (!matchWildcard(host, part)) {
            return false;
        }
        return pattern.substring(ix).equals(hostname.substring(jx));
    }

    /**
     * Computes whether a host name matches a wildcard pattern
     *
     * @param hostname
     *            the host name to compare
     * @param pattern
     *            the wildcard pattern
     */
    @SuppressWarnings("nls")
    private static boolean matchWildcard(String hostname, String pattern) {
        int ix = pattern.indexOf("*");
        if (ix == -1) {
            return hostname.equals(pattern);
        }
        boolean first = true;
        String content;
        while (ix != -1) {
            content = pattern.substring(0, ix);
            pattern = pattern.substring(ix + 1);
            int jx = hostname.indexOf(content);
            if (jx == -1) {
                return false;
            }
            if (first && jx != 0) {
                return false;
            }
            first = false;
            hostname = hostname.substring(jx + content.length());
            ix = pattern.indexOf("*");
        }
        return hostname.endsWith(pattern);
    }

}
