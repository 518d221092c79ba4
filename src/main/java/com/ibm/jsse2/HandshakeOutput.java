package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * Handshake output collected as bytes.
 */
final class HandshakeOutput extends ByteArrayOutputStream {

    void putInt8(int value) {
        write(value);
    }

    void putInt16(int value) {
        write(value >> 8);
        write(value);
    }

    void putInt24(int value) {
        write(value >> 16);
        putInt16(value);
    }

    /**
     * Writes a 2-byte length, then the bytes.
     */
    void putBytes16(byte[] bytes) {
        putInt16(bytes.length);
        writeBytes(bytes);
    }
}
