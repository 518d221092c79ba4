package com.ibm.jsse2;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * A hash of the handshake messages.
 *
 * Messages are buffered until setVersion() chooses the mode.  In
 * <code>TLS_1_2</code> mode two digests are kept and fed with every
 * message; in <code>TLS_1_3</code> mode messages keep being buffered and
 * fed to the digest started with startDigest(), if any.
 */
final class TranscriptHash
{
    /**
     * Flags handed to DigestFactory.
     */
    private final int digestFlags;

    private final boolean clientSide;

    /** One of:
     *   <ul><li>-1 before setVersion()</li>
     *       <li>TLS_1_2: both digests are in use</li>
     *       <li>TLS_1_3: only the buffer and the pending digest are in use</li>
     *   </ul>
     */
    private int state = -1;

    /** First digest of <code>TLS_1_2</code> mode. */
    private MessageDigest firstDigest;

    /** Second digest of <code>TLS_1_2</code> mode. */
    private MessageDigest secondDigest;

    /**
     * Digest started with <code>startDigest</code>, or null.
     */
    private MessageDigest pendingDigest;

    /** Contains the buffered handshake messages. */
    private java.io.ByteArrayOutputStream buffer;

    /**
     * Normalized algorithm name recorded by setAlgorithm().
     */
    private String algorithm;
    /**
     * Whether setAlgorithm() has been called.
     */
    private boolean algorithmSet = false;

    /**
     * Construct the hash, for later <code>update</code> calls.
     */
    TranscriptHash(boolean clientSide, boolean isFips, java.util.Set<String> capabilities) {
        this.clientSide = clientSide;
        this.digestFlags = isFips ? 3 : 2;
        buffer = new java.io.ByteArrayOutputStream();
    }

    /** Update the handshake hash with the given slice. */
    void update(byte[] source, int offset, int length) {
        switch(state) {
        case TLS_1_2:
            firstDigest.update(source, offset, length);
            secondDigest.update(source, offset, length);
            break;

        default:
            if(pendingDigest != null)
                pendingDigest.update(source, offset, length);
            buffer.write(source, offset, length);
            break;
        }
    }

    /**
     * Throw away any handshake messages that have been buffered.
     * @throws RuntimeException once setVersion() has chosen a mode.
     */
    void reset() {
        if (state != -1)
            throw new RuntimeException(strings[7]);
        buffer.reset();
    }

    /**
     * Chooses the mode from the protocol version; later calls do nothing.
     * In <code>TLS_1_2</code> mode the buffered messages are fed to the
     * new digests.
     */
    void setVersion(ProtocolVersion version) {
        if (state != -1)
            return;
        this.state = (version.compareTo(ProtocolVersion.MIN_SINGLE_DIGEST) >= 0) ?
            TLS_1_3 : TLS_1_2;

        switch (state) {
        case TLS_1_2:
            try {
                this.firstDigest = DigestFactory.getInstance(strings[10], digestFlags);
                this.secondDigest = DigestFactory.getInstance(strings[2], digestFlags);
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new RuntimeException(strings[9], e);
            }

            byte buf[] = buffer.toByteArray();
            update(buf, 0, buf.length);
            break;
        case TLS_1_3:
            break;
        }
    }

    /**
     * Returns a clone of the <code>firstDigest</code> digest.
     * @throws RuntimeException state is not TLS_1_2.
     */
    MessageDigest snapshotFirst() {
        if (state != TLS_1_2)
            throw new RuntimeException(strings[5]);
        return cloneDigest(firstDigest);
    }

    /**
     * Returns a clone of the <code>secondDigest</code> digest.
     * @throws RuntimeException state is not TLS_1_2.
     */
    MessageDigest snapshotSecond() {
        if (state != TLS_1_2)
            throw new RuntimeException(strings[6]);
        return cloneDigest(secondDigest);
    }

    /** Clones a MessageDigest, and rethrows CloneNotSupportedException. */
    private static MessageDigest cloneDigest(MessageDigest source) {
        try {
            return (MessageDigest) source.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(strings[0], e);
        }
    }

    /**
     * Upper-cases an algorithm name and rewrites names that start with
     * one prefix into their canonical form.
     */
    private static String normalizeAlgorithm(String name) {
        String algName = name.toUpperCase(Locale.US);
        if (algName.startsWith(strings[2])) {
            if (algName.length() == 3)
                return strings[1];
            if (algName.charAt(3) != '-')
                return strings[3] + algName.substring(3);
        }
        return algName;
    }

    /**
     * Starts the pending digest for the given algorithm and feeds it the
     * buffered messages.  Does nothing if one is already started.
     */
    void startDigest(String algName) {
        if (algName == null)
            throw new RuntimeException(strings[4]);
        if (pendingDigest != null)
            return;
        try {
            pendingDigest = DigestFactory.getInstance(
            normalizeAlgorithm(algName),
            digestFlags);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new Error(e);
        }
        pendingDigest.update(buffer.toByteArray());
    }

    /**
     * Fails once <code>TLS_1_2</code> mode has been chosen.
     */
    void assertNotStarted(java.util.Set<String> capabilities) {
        if (state == TLS_1_2)
            throw new RuntimeException(strings[11]);
    }

    /**
     * Records the normalized name once; later calls do nothing.
     */
    void setAlgorithm(String algorithm) {
        if (algorithmSet)
            return;
        this.algorithm = algorithm == null? null : normalizeAlgorithm(algorithm);
        this.algorithmSet = true;
    }

    /**
     * Returns the buffered handshake messages.
     */
    byte[] toByteArray() {
        return buffer.toByteArray();
    }

    /**
     * Returns the digest of a clone of the pending digest.
     */
    byte[] finishDigest() {
        try {
            return cloneDigest(pendingDigest).digest();
        } catch (Exception e) {
            throw new Error(strings[8]);
        }
    }

    private final static String[] strings;
    static {
        String[] table = new String[12];
        int counter = 0;
        int xor = -1;
        String prepared = "";

        while(true) {
            char[] chars = prepared.toCharArray();
            int i = 0;
            while (i < chars.length) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 0x54);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 0x2b);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 0x1a);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 0x13);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 0x6e);
                        break;
                }
                i += 1;
            }
            String st = new String(chars).intern();

            switch (xor) {
                case 0:
                    table[counter] = st;
                    counter = 2;
                    xor = 1;
                    prepared = "";
                    continue;
                case 1:
                    table[counter] = st;
                    counter = 3;
                    xor = 2;
                    prepared = "";
                    continue;
                case 2:
                    table[counter] = st;
                    counter = 4;
                    xor = 3;
                    prepared = "";
                    continue;
                case 3:
                    table[counter] = st;
                    counter = 5;
                    xor = 4;
                    prepared = "";
                    continue;
                case 4:
                    table[counter] = st;
                    counter = 6;
                    xor = 5;
                    prepared = "";
                    continue;
                case 5:
                    table[counter] = st;
                    counter = 7;
                    xor = 6;
                    prepared = "";
                    continue;
                case 6:
                    table[counter] = st;
                    counter = 8;
                    xor = 7;
                    prepared = "";
                    continue;
                case 7:
                    table[counter] = st;
                    counter = 9;
                    xor = 8;
                    prepared = "";
                    continue;
                case 8:
                    table[counter] = st;
                    counter = 10;
                    xor = 9;
                    prepared = "";
                    continue;
                case 9:
                    table[counter] = st;
                    counter = 11;
                    xor = 10;
                    prepared = "";
                    continue;
                case 10:
                    table[counter] = st;
                    break;
                default:
                    table[counter] = st;
                    counter = 1;
                    xor = 0;
                    prepared = "";
                    continue;
            }
            break;
        }
        strings = table;
    }

    private final static int
        TLS_1_2 = 1,
        TLS_1_3 = 2;
}
