/*
 * Stand-in for the platform's RSA premaster secret parameters, which no
 * registry serves: a subclass of the JDK's own, so that the JDK's premaster
 * KeyGenerators take it. The JDK's counts a version as one 16-bit value.
 */
package ibm.security.internal.spec;

public class TlsRsaPremasterSecretParameterSpec
        extends sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec {

    /** Parameters for a new secret carrying this client version. */
    public TlsRsaPremasterSecretParameterSpec(int major, int minor) {
        super(version(major, minor), version(major, minor));
    }

    /** Parameters for the given encoded secret. */
    public TlsRsaPremasterSecretParameterSpec(int major, int minor, byte[] secret) {
        super(version(major, minor), version(major, minor), secret);
    }

    private static int version(int major, int minor) {
        return ((major & 0xFF) << 8) | (minor & 0xFF);
    }
}
