package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * A handshake message: a type, a body and the length of the body.
 */
abstract class HandshakeMessage {

    static final Debug debug = Debug.getInstance("handshake");

    abstract int getType();

    abstract int getBodyLength();

    abstract void writeBody(HandshakeOutput out) throws IOException;

    abstract void printTo(PrintStream out) throws IOException;

    /**
     * Writes the message: the type byte, the 3-byte body length, the body.
     */
    final void write(HandshakeOutput out) throws IOException {
        out.putInt8(getType());
        out.putInt24(getBodyLength());
        writeBody(out);
    }

    /**
     * Returns the unsigned magnitude of a value, without a leading zero byte.
     */
    static byte[] toBytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }
}
