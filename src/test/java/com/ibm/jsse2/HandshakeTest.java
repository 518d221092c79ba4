/*
 * Unit tests of handshake encoding. They cover a DH public value message's wire bytes and its
 * parsing, refusal of short input, and the transcript hash, which records bytes and digests them
 * once it is switched to a single-digest version.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

class HandshakeTest {

    @Test
    void dhPublicValueIsFramedAndReadBack() throws Exception {
        BigInteger value = new BigInteger("ff0102", 16);
        HandshakeOutput out = new HandshakeOutput();
        new DhPublicValueMessage(value).write(out);
        byte[] bytes = out.toByteArray();
        // The bytes are type 16, the 3-byte body length 5, a 2-byte vector length 3, and the
        // magnitude ff 01 02. BigInteger 0xff0102 encodes with a leading zero byte because its top
        // bit is set, and toBytes strips that byte.
        assertArrayEquals(new byte[] { 16, 0, 0, 5, 0, 3, (byte) 0xff, 1, 2 }, bytes);
        // Parsing starts at the body, after the 4-byte type and length header.
        DhPublicValueMessage read = new DhPublicValueMessage(new ByteSource(Arrays.copyOfRange(bytes, 4, bytes.length)));
        assertEquals(value, read.getPublicValue());

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        read.printTo(new PrintStream(printed, true, StandardCharsets.UTF_8));
        assertEquals(1, printed.toString(StandardCharsets.UTF_8).lines().count());
    }

    @Test
    void shortDhInputIsRefused() {
        // A single byte cannot hold the 2-byte length, and SSLHandshakeException is expected for
        // it. The second input claims 3 bytes with only 2 left, and the vector reader refuses it.
        assertThrows(SSLHandshakeException.class, () -> new DhPublicValueMessage(new ByteSource(new byte[1])));
        assertThrows(SSLProtocolException.class,
                () -> new DhPublicValueMessage(new ByteSource(new byte[] { 0, 3, 1, 2 })));
    }

    @Test
    void transcriptHashDigestsAllMessagesInSingleDigestMode() throws Exception {
        byte[] first = "ClientHello".getBytes(StandardCharsets.US_ASCII);
        byte[] second = "ServerHello".getBytes(StandardCharsets.US_ASCII);
        TranscriptHash hash = new TranscriptHash(true, false, Set.of());
        hash.update(new byte[] { 9, 9 }, 0, 2);
        // reset drops the two bytes written earlier, so both the expected digest and the recorded
        // bytes start at first.
        hash.reset();
        hash.update(first, 0, first.length);
        hash.setVersion(ProtocolVersion.TLS12);
        hash.startDigest("sha-256");
        hash.update(second, 0, second.length);

        MessageDigest expected = MessageDigest.getInstance("SHA-256");
        expected.update(first);
        expected.update(second);
        assertArrayEquals(expected.digest(), hash.finishDigest());
        assertArrayEquals((new String(first, StandardCharsets.US_ASCII) + new String(second, StandardCharsets.US_ASCII))
                .getBytes(StandardCharsets.US_ASCII), hash.toByteArray());
        // Once a digest has started, reset is expected to fail.
        assertThrows(RuntimeException.class, hash::reset);
    }
}
