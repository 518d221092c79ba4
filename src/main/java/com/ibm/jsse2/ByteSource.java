/*
 * Reads length-prefixed vectors from an in-memory handshake message. getBytes16 takes a big-endian
 * 2-byte length and then that many bytes, and throws SSLProtocolException when too few bytes
 * remain for either.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * Handshake input read from bytes.
 */
final class ByteSource extends ByteArrayInputStream {

    ByteSource(byte[] bytes) {
        super(bytes);
    }

    /**
     * Reads a 2-byte length, then that many bytes.
     */
    byte[] getBytes16() throws SSLProtocolException {
        if (available() < 2) {
            throw new SSLProtocolException("Missing length of a vector");
        }
        // Big-endian: the bytes 0x01 0x02 give a length of 258.
        int length = ((read() & 0xFF) << 8) | (read() & 0xFF);
        if (available() < length) {
            throw new SSLProtocolException("Vector of " + length + " bytes, " + available() + " remain");
        }
        byte[] bytes = new byte[length];
        read(bytes, 0, length);
        return bytes;
    }
}
