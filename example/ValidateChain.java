/*
 * Command-line check of a certificate chain. It loads a PKCS12 key store as the source of trust
 * and reads every certificate in the PEM file. It validates the chain against that store with the
 * collection variant of CertificateChainValidator, then prints each validated certificate's
 * subject. Last, it checks the host name in token mode against the first validated certificate.
 * Exit status 2 means a wrong argument count; 1 means the chain or the host was refused.
 */
import com.ibm.jsse2.util.CertificateChainValidator;
import com.ibm.jsse2.util.HostnameMatcher;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Validates a peer's certificate chain against a PKCS12 trust store and
 * checks the peer's host name.
 *
 * Arguments: trust store, its password, PEM file with the chain, host name.
 */
public class ValidateChain {

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: ValidateChain <truststore.p12> <password> <chain.pem> <host>");
            // A wrong argument count ends with status 2, so it can be told apart from the refusals
            // below, which exit with 1.
            System.exit(2);
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            trustStore.load(in, args[1].toCharArray());
        }
        X509Certificate[] chain;
        try (InputStream in = new FileInputStream(args[2])) {
            chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
        X509Certificate[] validated;
        try {
            validated = CertificateChainValidator.createFromStore(CertificateChainValidator.ALGORITHM_NAME,
                    CertificateChainValidator.VARIANT_COLLECTION, trustStore).validate(chain);
        } catch (CertificateException e) {
            System.out.println("chain refused: " + e);
            System.exit(1);
            // The return lets the compiler see that validated is assigned on every path that
            // leaves this block.
            return;
        }
        for (X509Certificate cert : validated) {
            System.out.println("validated: " + cert.getSubjectX500Principal());
        }
        try {
            // The host is checked only once the chain has passed, and only against the first
            // certificate of the validated result.
            HostnameMatcher.forMode(HostnameMatcher.TOKEN_MODE).verify(args[3], validated[0]);
            System.out.println("host " + args[3] + " matches");
        } catch (CertificateException e) {
            System.out.println("host " + args[3] + " does not match");
            System.exit(1);
        }
    }
}
