/*
 * Holds one Diffie-Hellman public value as an unsigned byte array for a handshake message of type
 * 16. The array is built from a BigInteger, left null, or read from handshake input. getBodyLength
 * sizes it, writeBody emits it and printTo logs it, while getPublicValue rebuilds a BigInteger
 * from it on each call.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

import javax.net.ssl.SSLHandshakeException;

/**
 * A handshake message carrying a Diffie-Hellman public value.
 */
final class DhPublicValueMessage extends HandshakeMessage {

    @Override
    int getType() { return 16; }

    /** DH public value. */
    private byte[] publicValue;

    BigInteger getPublicValue() {
        // Signum 1 reads the bytes as a non-negative magnitude, so a single 0xFF byte yields 255
        // rather than -1.
        return (publicValue == null) ? null :
            new BigInteger(1, publicValue);
    }

    /**
     * Create a message holding the given public value.
     */
    DhPublicValueMessage(BigInteger publicValue) {
        this.publicValue = toBytes(publicValue);
    }

    /**
     * Create a message without a public value.
     */
    DhPublicValueMessage() {
        // A null value makes getBodyLength report 0 and writeBody emit nothing.
        publicValue = null;
    }

    /**
     * Reads the public value from the handshake input; at least two
     * bytes must be available.
     */
    DhPublicValueMessage(ByteSource input) throws IOException {
        // Two bytes must be available before reading, matching the two extra bytes getBodyLength
        // counts alongside the value.
        if (input.available() < 2) {
            throw new SSLHandshakeException(strings[3]);
        }
        publicValue = input.getBytes16();
    }

    @Override
    int getBodyLength() {
        // A 128-byte value gives 130, while a null value gives 0.
        return (publicValue == null) ? 0 : publicValue.length + 2;
    }

    @Override
    void writeBody(HandshakeOutput out) throws IOException {
        // an absent or empty public value is not written
        if ((publicValue != null) && (publicValue.length != 0)) {
            out.putBytes16(publicValue);
        }
    }

    @Override
    void printTo(PrintStream out) throws IOException {
        out.println(strings[1]);
        // The header line is always printed, but the value itself only when the debug field is set
        // and the tag in strings[0] is switched on.
        if (debug != null &&
            Debug.isOn(strings[0]))
        {
            Debug.println(out, strings[2], publicValue);
        }
    }
private final static String[] strings;
    static {
        // Slots fill in order 0, 1, 2, 3: xor starts at -1 so the default case fills slot 0, cases
        // 0 and 1 fill slots 1 and 2, and case 2 fills slot 3 and leaves the loop.
        String[] table = new String[4];
        int counter = 0;
        int xor = -1;
        String prepared = "";

        while(true) {
            char[] chars = prepared.toCharArray();
            int i = 0;
            while (i < chars.length) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 0x75);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 0x1a);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 0x5f);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 0x26);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 0x35);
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

}
