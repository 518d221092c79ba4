/*
 * Validates an X.509 certificate chain against a fixed collection of trusted certificates, which
 * the constructor indexes by subject. doValidate first calls completeChain, which either cuts the
 * input at the first certificate found among the trusted ones or appends a trusted issuer of the
 * last certificate. It then walks the completed chain from the trusted end toward the target,
 * checking untrusted status, algorithm constraints, validity dates, issuer names and signatures.
 * Certificates above the target go through checkCertificate, which passes a remaining path length
 * through checkBasicConstraints and also runs key usage and Netscape cert type checks. Failures
 * are reported as ChainValidationException with a type constant and the offending certificate.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.util.UntrustedCertificates;

/**
 * CertificateChainValidator that validates a chain using a Collection of
 * trusted certificates.
 */
public final class CollectionChainValidator extends CertificateChainValidator {

    /**
     * Removed from the set of unhandled critical extensions by checkBasicConstraints.
     */
    static final String basicConstraintsOid;

    /**
     * String form used by getExtensionValue for non-X509CertImpl certificates and removed from
     * unhandled critical extensions by checkCertType.
     */
    static final String netscapeCertTypeOid;

    /**
     * Removed from unhandled critical extensions by checkKeyUsage, together with extKeyUsageOid.
     */
    static final String keyUsageOid;

    static final String extKeyUsageOid;

    static final String unusedOid;

    /**
     * ObjectIdentifier form, needed because X509CertImpl.getExtension takes this type rather than
     * a String.
     */
    static final ObjectIdentifier netscapeCertTypeId;

    /**
     * Usage name that hasNetscapeUsage must find set for the variants strings[18] and strings[20].
     */
    private static final String serverUsageFlag;

    /**
     * Usage name that hasNetscapeUsage must find set for the variants strings[9] and strings[8].
     */
    private static final String caUsageFlag;

    /**
     * When null, all debug printing is off; each print site also checks Debug.isOn with
     * strings[6].
     */
    private static final Debug debug;

    // trusted certs classified by subject
    private Map<X500Principal, List<X509Certificate>> certsBySubject;

    // full list of trusted certs
    private Collection<X509Certificate> certificates;

    /*
     * Encoded messages and names.
     */
    private static final String[] strings;
    static {
        // Each value passes through xorToChars and then xorToString, so a one-char input is XORed
        // twice: first with 0x50, then with the position 0 mask of 47.
        basicConstraintsOid = xorToString(xorToChars(""));
        netscapeCertTypeOid = xorToString(xorToChars(""));
        keyUsageOid = xorToString(xorToChars(""));
        serverUsageFlag = xorToString(xorToChars(""));
        unusedOid = xorToString(xorToChars(""));
        extKeyUsageOid = xorToString(xorToChars(""));
        caUsageFlag = xorToString(xorToChars(""));

        // Read by index throughout the class, both as exception and debug messages and as the
        // variant names compared in doValidate and checkCertType.
        String[] strs = new String[21];
        strs[0] = xorToString(xorToChars(""));
        strs[1] = xorToString(xorToChars(""));
        strs[2] = xorToString(xorToChars(""));
        strs[3] = xorToString(xorToChars(""));
        strs[4] = xorToString(xorToChars(""));
        strs[5] = xorToString(xorToChars(""));
        strs[6] = xorToString(xorToChars(""));
        strs[7] = xorToString(xorToChars(""));
        strs[8] = xorToString(xorToChars(""));
        strs[9] = xorToString(xorToChars(""));
        strs[10] = xorToString(xorToChars(""));
        strs[11] = xorToString(xorToChars(""));
        strs[12] = xorToString(xorToChars(""));
        strs[13] = xorToString(xorToChars(""));
        strs[14] = xorToString(xorToChars(""));
        strs[15] = xorToString(xorToChars(""));
        strs[16] = xorToString(xorToChars(""));
        strs[17] = xorToString(xorToChars(""));
        strs[18] = xorToString(xorToChars(""));
        strs[19] = xorToString(xorToChars(""));
        strs[20] = xorToString(xorToChars(""));
        strings = strs;

        netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
        debug = Debug.getInstance(xorToString(xorToChars("")));
    }

    /*
     * Construct a new CollectionChainValidator.
     */
    CollectionChainValidator(String variant,
            Collection<X509Certificate> certificates) {

        // The collection is kept as given, not copied, so getTrustedCertificates hands back the
        // caller's own object; the subject map is built only here and does not follow later
        // changes to that collection.
        super(strings[7], variant);
        this.certificates = certificates;

        // create mapping from trusted certs subject to the corresponding
        // X509Certificate for faster lookup
        this.certsBySubject = new HashMap<>();
        // Certificates with the same subject share one list, in iteration order; a certificate
        // present twice in the collection is added to its list twice.
        for (X509Certificate cert : certificates) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<X509Certificate> list = certsBySubject.get(subject);
            if (list == null) {
                list = new ArrayList<>(2);
                certsBySubject.put(subject, list);
            }
            list.add(cert);
        }
    }

    /*
     * Get trusted certificates
     */
    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return certificates;
    }

    /*
     * Validate the certificate chain, completed with a trusted certificate,
     * and return the chain that was validated.
     */
    @Override
    X509Certificate[] doValidate(X509Certificate[] inputChain, Collection<X509Certificate> allowedIssuers,
                                 AlgorithmConstraints constraints, Object other) throws CertificateException {


        X509Certificate cert;


        // Rejects null or empty input before completeChain, which reads the last element of the
        // array.
        if ((inputChain == null) || (inputChain.length == 0)) {
            throw new CertificateException(strings[11]);
        }

        // use the current time if no timestamp is set
        Date time = timestamp;
        if (time == null) {
            time = new Date();
        }

        // new chain with trust anchor added
        X509Certificate[] chain = completeChain(inputChain, time);
        int chainlen = chain.length;


        // trust anchor is local copy, anchor argument not needed
        X509Certificate ta = chain[chainlen - 1];
        // The last element of the completed chain comes from the trusted collection, yet it is
        // still refused if UntrustedCertificates lists it.
        if (UntrustedCertificates.isUntrusted(ta)) {
            throw new ChainValidationException(strings[10] + ta.getSubjectX500Principal(), ChainValidationException.UNTRUSTED, ta);
        }

        // Both checkers use the trusted certificate as anchor; the first runs without caller
        // constraints, and the second is built only when constraints is non-null.
        TrustAnchor taObj = new TrustAnchor(ta, null);
        AlgorithmChecker disabledChecker = new AlgorithmChecker(taObj);
        AlgorithmChecker constraintsChecker = null;
        if (constraints != null) {
            constraintsChecker = new AlgorithmChecker(taObj, constraints);
        }

        // verify path starting from the trust anchor
        int remainingPathLength = chainlen - 1;

        // Walks from the certificate just below the trusted end down to the target. With a
        // three-certificate chain, remainingPathLength starts at 2 and i takes 1 then 0, each time
        // pairing chain[i] with its issuer chain[i + 1].
        for (int i = chainlen - 2; i >= 0; i--) {

            X509Certificate issuerCert = chain[i + 1];
            cert = chain[i];

            if (UntrustedCertificates.isUntrusted(cert)) {
                throw new ChainValidationException(strings[10] + cert.getSubjectX500Principal(), ChainValidationException.UNTRUSTED, cert);
            }

            // cert valid?
            try {
                // Each check gets an empty set of unresolved critical extensions; a
                // CertPathValidatorException from either checker becomes CHAIN_FAILED carrying the
                // certificate and the cause.
                disabledChecker.check(cert, Collections.<String>emptySet());
                if (constraintsChecker != null)
                    constraintsChecker.check(cert, Collections.<String>emptySet());
            } catch (CertPathValidatorException e) {
                throw new ChainValidationException(ChainValidationException.CHAIN_FAILED, cert, e);
            }

            // cert active?
            try {
                // Date checks on certificates below the trusted end are skipped for the variants
                // strings[9] and strings[8]; the trusted end is still checked after the loop
                // whatever the variant.
                if (!variant.equals(strings[9]) &&
                    !variant.equals(strings[8])) {
                    cert.checkValidity(time);
                }
            } catch (CertificateExpiredException e) {
                throw new ChainValidationException(ChainValidationException.EXPIRED, cert);
            } catch (CertificateNotYetValidException e) {
                throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, cert);
            }

            // previous cert signed by this cert?
            if (!cert.getIssuerX500Principal()
                    .equals(issuerCert.getSubjectX500Principal())) {
                throw new ChainValidationException(ChainValidationException.ISSUER_MISMATCH, cert);
            }
            // Matching names alone is not enough: the signature on cert must verify with the
            // public key of chain[i + 1], otherwise SIGNATURE_FAILED carries the cause.
            try {
                cert.verify(issuerCert.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new ChainValidationException(ChainValidationException.SIGNATURE_FAILED, cert, e);
            }

            // check cert type/usage extensions
            if (i != 0)  { // not target certificate?
                    // The target at index 0 gets no extension checks; each intermediate returns
                    // the running path length, possibly lowered by its own basic constraints.
                    // Example: from 2, a non-self-issued intermediate with pathLen 0 drops it to
                    // 1, then clamps it to 0.
                    remainingPathLength = checkCertificate(cert, remainingPathLength);
            }
        }
        // also check the last certificate of the chain
        int lastIndex = chain.length - 1;
        // The trusted end is never cert inside the loop, so its validity period is checked here,
        // without the variant exemption.
        cert = chain[lastIndex];

        try {
            cert.checkValidity(time);
        } catch (CertificateExpiredException e) {
            throw new ChainValidationException(ChainValidationException.EXPIRED, cert);
        } catch (CertificateNotYetValidException e) {
            throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, cert);
        }

        // a chain of a single certificate needs no extension checks
        if (lastIndex == 0) {
            // A length of one occurs only when completeChain found the sole input certificate
            // among the trusted ones, so that certificate is both trusted end and target.
            return chain;
        }

        // v3 cert?
        if (cert.getVersion() == 3) {
            // Only version 3 certificates get extension checks here, and the path length passed is
            // chain.length - 1, independent of the value computed in the loop.
            checkCertificate(cert, chain.length - 1);
        }

        return chain;
    }

    /*
     * Check extensions of individual certificate.
     */
    private int checkCertificate(X509Certificate cert,
                                 int remainingPathLength)
            throws CertificateException {

        // The three checks below remove the OIDs they handle from this same set; a null result is
        // replaced by an empty set so the removals need no null test.
        Set<String> unhandledCritExts = cert.getCriticalExtensionOIDs();

        if (unhandledCritExts == null) {
            unhandledCritExts = Collections.emptySet();
        }

        // check basic constraints (max path length)
        int maxPathLength =
                checkBasicConstraints(cert, unhandledCritExts,
                        remainingPathLength);

        // check key usage (only limited check, ignores Netscape extension)
        checkKeyUsage(cert, unhandledCritExts);

        // check cert type
        checkCertType(cert, unhandledCritExts);

        // Only checkBasicConstraints yields a value; the key usage and cert type checks either
        // throw or return normally.
        return maxPathLength;
    }

    /*
     * Check that netscape cert type extension matches the trust type.
     */
    private void checkCertType(X509Certificate cert,
                               Set<String> unhandledCritExts)
            throws CertificateException {

        // Variants are matched by equality against entries in strings: one skips the check, two
        // require the server usage flag, two require the CA flag, and any other variant is
        // rejected with its name in the message.
        if (variant.equals(strings[17])) {
            return; // no check for this variant
        }

        if (variant.equals(strings[18]) ||
                variant.equals(strings[20])) {
            // hasNetscapeUsage treats a missing extension as a pass, so only a present extension
            // without the flag fails.
            if (hasNetscapeUsage(cert, serverUsageFlag) == false) {
                throw new ChainValidationException(strings[16], ChainValidationException.INVALID_CERT, cert);
            }
            unhandledCritExts.remove(netscapeCertTypeOid);
        } else if (variant.equals(strings[9]) ||
                variant.equals(strings[8])) {
            if (hasNetscapeUsage(cert, caUsageFlag) == false) {
                throw new ChainValidationException(strings[15], ChainValidationException.INVALID_CERT, cert);
            }
            unhandledCritExts.remove(netscapeCertTypeOid);
        } else {
            throw new CertificateException(strings[19] + variant);
        }
    }

    /*
     * Check for proper netscape cert type extension.
     */
    static boolean hasNetscapeUsage(X509Certificate cert, String usage) {
        try {
            NetscapeCertTypeExtension extension;
            // X509CertImpl exposes the parsed extension directly; for other implementations the
            // raw value is unwrapped from its DER OCTET STRING, read as an unaligned bit string
            // and parsed into the same extension type.
            if (cert instanceof X509CertImpl) {
                X509CertImpl x509Impl = (X509CertImpl) cert;
                extension = (NetscapeCertTypeExtension)x509Impl
                        .getExtension(netscapeCertTypeId);
                if (extension == null) {
                    // No extension means no restriction, so the usage counts as allowed.
                    return true;
                }
            } else {
                byte[] ext = cert.getExtensionValue(netscapeCertTypeOid);
                if (ext == null) {
                    return true;
                }
                DerValue val = new DerValue(new DerInputStream(ext).getOctetString());
                byte[] extData = val.getUnalignedBitString().toByteArray();
                extension = new NetscapeCertTypeExtension(extData);
            }
            // The Boolean stored for the named flag is the result; an IOException from parsing or
            // from get falls through to false.
            return ((Boolean)extension.get(usage)).booleanValue();
        } catch (IOException e) {
            // malformed extension
        }
        return false;
    }

    /*
     * Validate basic constraints and remove oid from list of unhandled
     * critical extensions.
     */
    private int checkBasicConstraints(X509Certificate cert,
                                      Set<String> unhandledCritExts,
                                      int remainingPathLength)
            throws CertificateException {

        // getBasicConstraints returns -1 when the certificate is not a CA, which fails here;
        // otherwise it gives the path length constraint, or Integer.MAX_VALUE when none is set.
        unhandledCritExts.remove(basicConstraintsOid);
        int maxPathLength = cert.getBasicConstraints();
        if (maxPathLength < 0) {
            throw new ChainValidationException(strings[12],
                    ChainValidationException.INVALID_CERT, cert);
        }

        // A self-issued certificate uses up no path step. Example: remaining 3 and a
        // non-self-issued certificate with pathLen 1 gives 3 > 0, then 2 after the decrement, then
        // 1 after clamping; remaining 0 with a non-self-issued certificate throws.
        if (X509CertImpl.isSelfIssued(cert) == false) {
            if (remainingPathLength <= 0) {
                throw new ChainValidationException(strings[13],
                        ChainValidationException.INVALID_CERT, cert);
            }
            remainingPathLength--;
        }
        if (remainingPathLength > maxPathLength) {
            remainingPathLength = maxPathLength;
        }
        return remainingPathLength;
    }

    /*
     * Check to key usage and remove oid from list of unhandled
     * critical extensions.
     */
    private void checkKeyUsage(X509Certificate cert,
                               Set<String> unhandledCritExts)
            throws CertificateException {

        unhandledCritExts.remove(keyUsageOid);
        unhandledCritExts.remove(extKeyUsageOid);

        // ignore extended key usage

        // check key usage
        boolean[] keyUsage = cert.getKeyUsage();
        // Bit 5 of KeyUsage is keyCertSign. A certificate without the extension passes, but a
        // present one shorter than six bits or with bit 5 clear fails.
        if ((keyUsage != null) && ((keyUsage.length < 6) || !keyUsage[5])) {
            throw new ChainValidationException(strings[14], ChainValidationException.INVALID_CERT, cert);
        }
    }

    /*
     * Create a chain from the specified certificates, ending at
     * a certificate that is contained in the trusted certs.
     */
    private X509Certificate[] completeChain(X509Certificate[] certs,
                                            Date date) throws CertificateException {

        int numberOfCerts = certs.length;

        List<X509Certificate> chain = new ArrayList<X509Certificate>(numberOfCerts);

        // if any cert in the chain is already trusted,
        // use the chain up to that cert
        for (int i = 0; i < numberOfCerts; i++) {
            // A trusted certificate anywhere in the input ends the chain there. Example: with
            // three inputs and the second one trusted, Arrays.copyOf returns the first two and
            // drops the third.
            X509Certificate c = findTrustedCert(certs[i]);
            if (c != null) {
                if (debug != null && Debug.isOn(strings[6])) {
                    System.out.println(strings[2]);
                    System.out.println(c);
                }
                return Arrays.copyOf(certs, i + 1);
            }
        }

        // No input certificate is trusted, so the whole input is kept and one trusted issuer is
        // sought for its last certificate.
        for (int i = 0; i < numberOfCerts; i++) {
            chain.add(certs[i]);
            if (debug != null && Debug.isOn(strings[6])) {
                System.out.println(strings[1] + certs[i].toString());
            }
        }

        // If possible, add the issuer of the last certificate from the
        // trusted certs (via subject/issuer lookup).
        X509Certificate lastCert = certs[numberOfCerts - 1];
        X500Principal subject = lastCert.getSubjectX500Principal();
        X500Principal issuer = lastCert.getIssuerX500Principal();

        // if self-signed cert, finished
        if (subject.equals(issuer)) {
            if (debug != null && Debug.isOn(strings[6])) {
                System.out.println(strings[4]);
            }
            // A last certificate whose subject equals its issuer, and which is not itself trusted,
            // has no issuer to look up, so completion fails with GENERIC.
            throw new ChainValidationException(ChainValidationException.GENERIC);
        }

        // look for potential issuers
        List<X509Certificate> possibleIssuers = certsBySubject.get(issuer);

        // Candidates are tried in the order the constructor stored them; the first one that is
        // valid at date and whose key verifies lastCert is appended and ends the search. A
        // candidate that is expired, not yet valid or fails verification is only logged, and the
        // next one is tried.
        if (possibleIssuers != null) {
            for (X509Certificate potentialIssuer : possibleIssuers) {

                // is validation date within the issuer's validity period?
                try {
                    potentialIssuer.checkValidity(date);

                    // is the last certificate signed by this issuer?
                    try {
                        lastCert.verify(potentialIssuer.getPublicKey());

                        // add issuer certificate to chain
                        chain.add(potentialIssuer);
                        if (debug != null && Debug.isOn(strings[6])) {
                            System.out.println(strings[2]);
                            System.out.println(potentialIssuer);
                        }

                        return chain.toArray(EMPTY_CHAIN);
                    } catch (GeneralSecurityException e) {
                        // ignore
                        if (debug != null && Debug.isOn(strings[6])) {
                            System.out.println(strings[5]);
                            System.out.println(potentialIssuer);
                        }
                    }
                } catch (CertificateExpiredException e) {
                    if (debug != null && Debug.isOn(strings[6])) {
                        System.out.println(strings[0]);
                        System.out.println(potentialIssuer);
                    }

                } catch (CertificateNotYetValidException e) {
                    if (debug != null && Debug.isOn(strings[6])) {
                        System.out.println(strings[3]);
                        System.out.println(potentialIssuer);
                    }

                }
            }
        }


        // nothing found
        if (debug != null && Debug.isOn(strings[6])) {
            System.out.println(strings[4]);
        }
        // Reached when the issuer name has no entry in the map or when every candidate was
        // rejected.
        throw new ChainValidationException(ChainValidationException.GENERIC);
    }

    /*
     * Check whether the certificate is contained in the trusted certificates.
     */
    private X509Certificate findTrustedCert(X509Certificate cert){

        // Lookup is by subject first, then by Certificate.equals, which compares encoded forms, so
        // another certificate with the same subject does not match; the input object is returned,
        // not the stored one.
        X500Principal subject = cert.getSubjectX500Principal();
        List<X509Certificate> list = certsBySubject.get(subject);
        if (list == null) {
            return null;
        }
        for (X509Certificate c : list) {
            if (c.equals(cert)) {
                return cert;
            }
        }
        return null;
    }

    /*
     * First decoding step: a string of a single char gets that char
     * flipped; longer strings are returned unchanged.
     */
    private static char[] xorToChars(String encString) {
        // Only a one-char input is changed, by XOR with 0x50; any other length, zero included,
        // returns unchanged on the first pass of the loop.
        char[] chars = encString.toCharArray();
        int targetLength;
        do {
            targetLength = chars.length;
            if (targetLength != 1) {
                return chars;
            }
        } while (targetLength == 0);
        chars[0] ^= 0x50;
        return chars;
    }

    /*
     * Second decoding step: XOR every char with a mask cycling over
     * five values.
     */
    private static String xorToString(char[] encChars) {
        // Masks repeat every five positions: positions 0 to 4 use 47, 98, 57, 4 and 80, and
        // position 5 starts again at 47. The array is changed in place, and interning makes equal
        // results share one String instance.
        int targetLength = encChars.length;
        int targetPos = 0;
        while (targetPos < targetLength) {
            int mask;
            switch (targetPos % 5) {
                case 0:
                    mask = 47;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 57;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 80;
                    break;
            }
            encChars[targetPos] ^= mask;
            targetPos++;
        }
        return new String(encChars).intern();
    }
}
