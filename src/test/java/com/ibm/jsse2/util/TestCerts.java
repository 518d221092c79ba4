/*
 * Builds EC certificates for tests. A TestCerts holds a fresh key pair and a subject name, and
 * chained setters record validity, CA status, key usage, extended key usage and subject
 * alternative names. signedBy then writes a certificate naming the given issuer, signed by the
 * given key. Since the settings stay in the object, each certificate made from it carries the
 * settings current at that call. The issuer's name and private key are read from another
 * TestCerts, which is how chains are built.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes EC certificates for the tests.
 */
public final class TestCerts {

    /**
     * One day in milliseconds.
     */
    public static final long DAY = 86_400_000L;
    /**
     * Shared by all instances, so each certificate gets a new serial number, counting up from 1.
     */
    private static final AtomicLong SERIAL = new AtomicLong(1);

    public final KeyPair keys;
    public final String name;
    /**
     * By default a certificate is valid from one day before this object was made until 365 days
     * after.
     */
    private Date notBefore = new Date(System.currentTimeMillis() - DAY);
    private Date notAfter = new Date(System.currentTimeMillis() + 365 * DAY);
    /**
     * Null means the basic constraints carry no path length limit.
     */
    private Integer pathLength;
    private boolean ca;
    private Integer keyUsage;
    private String extendedKeyUsage;
    private final List<GeneralName> names = new ArrayList<>();

    public TestCerts(String name) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A 256-bit EC key suits the SHA256withECDSA signatures made below.
        generator.initialize(256);
        this.keys = generator.generateKeyPair();
        this.name = name;
    }

    /** A CA, with a path length constraint unless null. */
    public TestCerts ca(Integer pathLength) {
        this.ca = true;
        this.pathLength = pathLength;
        return this;
    }

    /** KeyUsage bits, such as KeyUsage.keyCertSign. */
    public TestCerts keyUsage(int bits) {
        this.keyUsage = bits;
        return this;
    }

    /**
     * Holds one purpose OID in dotted form. A later call replaces it.
     */
    public TestCerts extendedKeyUsage(String oid) {
        this.extendedKeyUsage = oid;
        return this;
    }

    /**
     * Names accumulate in call order and all go into one subject alternative name extension.
     */
    public TestCerts dns(String name) {
        names.add(new GeneralName(GeneralName.dNSName, name));
        return this;
    }

    public TestCerts ip(String address) {
        names.add(new GeneralName(GeneralName.iPAddress, address));
        return this;
    }

    public TestCerts validity(Date from, Date to) {
        this.notBefore = from;
        this.notAfter = to;
        return this;
    }

    /**
     * Issuer and subject are the same name, and the certificate is signed with this object's own
     * key.
     */
    public X509Certificate selfSigned() throws Exception {
        return signedBy(name, keys.getPrivate());
    }

    public X509Certificate signedBy(TestCerts issuer) throws Exception {
        return signedBy(issuer.name, issuer.keys.getPrivate());
    }

    /** Names the issuer, but signs with any key. */
    public X509Certificate signedBy(String issuerName, PrivateKey signingKey) throws Exception {
        // Issuer and subject are parsed from X.500 strings such as "CN=Root".
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuerName),
                BigInteger.valueOf(SERIAL.getAndIncrement()), notBefore, notAfter, new X500Name(name),
                keys.getPublic());
        if (ca) {
            // This extension is critical. BasicConstraints(true) marks a CA with no limit, while
            // the int form marks a CA with that path length.
            builder.addExtension(Extension.basicConstraints, true,
                    pathLength == null ? new BasicConstraints(true) : new BasicConstraints(pathLength));
        }
        if (keyUsage != null) {
            // Key usage is critical, so a validator must honour it.
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        if (extendedKeyUsage != null) {
            // Extended key usage holds just the one purpose set above.
            builder.addExtension(Extension.extendedKeyUsage, false,
                    new ExtendedKeyUsage(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(extendedKeyUsage))));
        }
        // With no names, no subject alternative name extension is written at all, so the common
        // name is what hostname matching falls back to.
        if (!names.isEmpty()) {
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(names.toArray(new GeneralName[0])));
        }
        // SHA256withECDSA needs an EC signing key, as every TestCerts has.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signingKey)));
    }
}
