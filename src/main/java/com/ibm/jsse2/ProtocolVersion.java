package com.ibm.jsse2;

/**
 * A protocol version: a major and a minor byte, ordered by their value.
 */
final class ProtocolVersion implements Comparable<ProtocolVersion> {

    static final ProtocolVersion NONE = new ProtocolVersion(0, 0, "NONE");
    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(3, 2, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(3, 3, "TLSv1.2");

    /** The first version whose handshake hash is a single digest. */
    static final ProtocolVersion MIN_SINGLE_DIGEST = TLS12;

    final byte major;
    final byte minor;
    final int value;
    private final String name;

    private ProtocolVersion(int major, int minor, String name) {
        this.major = (byte) major;
        this.minor = (byte) minor;
        this.value = ((major & 0xFF) << 8) | (minor & 0xFF);
        this.name = name;
    }

    /**
     * Returns the known version with these bytes, or a new unknown one.
     */
    static ProtocolVersion valueOf(int major, int minor) {
        for (ProtocolVersion v : new ProtocolVersion[] { NONE, TLS10, TLS11, TLS12 }) {
            if (v.major == (byte) major && v.minor == (byte) minor) {
                return v;
            }
        }
        return new ProtocolVersion(major, minor, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        return Integer.compare(value, other.value);
    }

    @Override
    public String toString() {
        return name;
    }
}
