/*
 * Unit tests of RecordCipher over RC4, AES-CBC and the null cipher. They cover array and buffer
 * round trips, the sealed length for each protocol version, completeness checks and the refusal of
 * bad padding. They also cover refusal of a suite whose transformation no provider offers, and the
 * removal of a token key on release. Each encrypting and decrypting pair is built from the same
 * fixed key and IV, so the two sides agree with no exchange.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RecordCipherTest {

    /**
     * 36 ASCII bytes, not a multiple of the 16-byte AES block, so CBC records always need padding.
     */
    static final byte[] PLAIN = "a record payload of 36 bytes in all.".getBytes(StandardCharsets.US_ASCII);
    static final SecretKeySpec KEY = new SecretKeySpec(new byte[16], "AES");
    static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);
    static final byte TYPE = 23;

    static RecordCipher cipher(ProtocolVersion version, CipherSuites.CipherSuite suite, IvParameterSpec iv,
            boolean encrypt) throws NoSuchAlgorithmException {
        // RC4 needs a key labelled RC4; every other suite uses the AES key.
        SecretKeySpec key = suite == CipherSuites.RC4_128 ? new SecretKeySpec(new byte[16], "RC4") : KEY;
        return RecordCipher.getInstance(version, suite, key, iv, null, encrypt);
    }

    /** Encrypts at offset 3 and decrypts; returns the ciphertext's length. */
    static int roundTrip(ProtocolVersion version, CipherSuites.CipherSuite suite, IvParameterSpec iv)
            throws Exception {
        // The 3 leading bytes check a nonzero offset, and the 64 spare bytes leave room for the
        // explicit IV and the padding.
        byte[] buf = new byte[3 + PLAIN.length + 64];
        System.arraycopy(PLAIN, 0, buf, 3, PLAIN.length);
        int sealed = cipher(version, suite, iv, true).encrypt(buf, 3, PLAIN.length, TYPE);
        assertFalse(Arrays.equals(PLAIN, Arrays.copyOfRange(buf, 3, 3 + PLAIN.length)));
        int opened = cipher(version, suite, iv, false).decrypt(buf, 3, sealed, 0, TYPE);
        assertEquals(PLAIN.length, opened);
        assertArrayEquals(PLAIN, Arrays.copyOfRange(buf, 3, 3 + opened));
        return sealed;
    }

    @Test
    void recordsRoundTripWithEachCipher() throws Exception {
        // RC4 is a stream cipher, so the sealed length stays 36.
        assertEquals(PLAIN.length, roundTrip(ProtocolVersion.TLS12, CipherSuites.RC4_128, null));
        // TLS 1.0 CBC with a given IV: 36 bytes plus at least one padding byte round up to 48,
        // with no IV in the record.
        assertEquals(48, roundTrip(ProtocolVersion.TLS10, CipherSuites.AES_128_CBC, IV));
        // TLS 1.1 CBC with no IV given puts a 16-byte IV in front of the 48 padded bytes: 16 + 48
        // = 64.
        assertEquals(64, roundTrip(ProtocolVersion.TLS11, CipherSuites.AES_128_CBC, null));
    }

    @Test
    void buffersRoundTripWithExplicitIv() throws Exception {
        for (ByteBuffer buf : new ByteBuffer[] { ByteBuffer.allocate(128), ByteBuffer.allocateDirect(128) }) {
            // Offset 5 leaves room for a record header before the payload; the loop runs both a
            // heap buffer and a direct buffer.
            buf.position(5);
            buf.put(PLAIN).flip().position(5);
            int sealed = cipher(ProtocolVersion.TLS12, CipherSuites.AES_128_CBC, null, true)
                    .encryptBuffer(buf, TYPE);
            assertEquals(64, sealed);
            buf.position(5).limit(5 + sealed);
            int opened = cipher(ProtocolVersion.TLS12, CipherSuites.AES_128_CBC, null, false)
                    .decryptBuffer(buf, 0, TYPE);
            assertEquals(PLAIN.length, opened);
            // After decryption the limit ends at the plaintext, 5 + 36 = 41, with the IV and
            // padding dropped.
            assertEquals(5 + PLAIN.length, buf.limit());
            byte[] out = new byte[opened];
            buf.position(5);
            buf.get(out);
            assertArrayEquals(PLAIN, out);
        }
    }

    @Test
    void blockRecordIsCompleteWithPaddingAndExplicitIv() throws Exception {
        RecordCipher cbc = cipher(ProtocolVersion.TLS11, CipherSuites.AES_128_CBC, null, true);
        // 48 bytes cannot hold the 16-byte IV plus the 48 padded bytes, so the record is
        // incomplete; 64 is enough.
        assertFalse(cbc.isComplete(PLAIN.length, 48));
        assertTrue(cbc.isComplete(PLAIN.length, 64));
        assertTrue(cipher(ProtocolVersion.TLS12, CipherSuites.RC4_128, null, true).isComplete(PLAIN.length, PLAIN.length));
    }

    @Test
    void nullCipherLeavesRecordsAlone() throws Exception {
        RecordCipher none = cipher(ProtocolVersion.TLS12, CipherSuites.NULL_CIPHER, null, true);
        // The null suite gives the shared nullInstance rather than a new cipher.
        assertSame(RecordCipher.nullInstance, none);
        byte[] buf = PLAIN.clone();
        assertEquals(PLAIN.length, none.encrypt(buf, 0, buf.length, TYPE));
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        assertEquals(PLAIN.length, none.decryptBuffer(buffer, 0, TYPE));
        // For the null cipher, decryptBuffer consumes the whole buffer and leaves the bytes as
        // they were.
        assertFalse(buffer.hasRemaining());
        assertArrayEquals(PLAIN, buf);
    }

    @Test
    void brokenPaddingIsRefused() throws Exception {
        Cipher raw = Cipher.getInstance("AES/CBC/NoPadding");
        raw.init(Cipher.ENCRYPT_MODE, KEY, IV);
        byte[] block = new byte[16];
        // A last byte of 7 claims 7 padding bytes that should all be 7; the bytes before it are
        // zero, so the padding is refused.
        block[15] = 7;
        byte[] wrongBytes = raw.doFinal(block);
        assertThrows(BadPaddingException.class,
                () -> cipher(ProtocolVersion.TLS10, CipherSuites.AES_128_CBC, IV, false).decrypt(wrongBytes, 0, 16, 0, TYPE));
        // A pad length of 16 needs 17 bytes, more than the 16-byte record holds.
        block[15] = 16;
        raw.init(Cipher.ENCRYPT_MODE, KEY, IV);
        ByteBuffer tooLong = ByteBuffer.wrap(raw.doFinal(block));
        assertThrows(BadPaddingException.class,
                () -> cipher(ProtocolVersion.TLS10, CipherSuites.AES_128_CBC, IV, false).decryptBuffer(tooLong, 0, TYPE));
    }

    @Test
    void suiteThatIsNotAllowedIsRefused() {
        // No provider offers this transformation, so allowed is false from construction and
        // getInstance refuses the suite.
        CipherSuites.CipherSuite missing = new CipherSuites.CipherSuite("MISSING", "NoSuchCipher/CBC/NoPadding", 16, false);
        assertFalse(missing.allowed);
        assertThrows(NoSuchAlgorithmException.class, () -> cipher(ProtocolVersion.TLS12, missing, null, true));
    }

    /**
     * An AES key marked as P11Key, so release takes its token-key path; rm only records that it
     * was called.
     */
    static final class TokenKey extends SecretKeySpec implements P11Key {
        boolean removed;

        TokenKey() {
            super(new byte[16], "AES");
        }

        public void rm() {
            removed = true;
        }
    }

    @Test
    void releaseRemovesATokenKey() throws Exception {
        TokenKey key = new TokenKey();
        RecordCipher.getInstance(ProtocolVersion.TLS10, CipherSuites.AES_128_CBC, key, IV, null, true).release();
        assertTrue(key.removed);
    }
}
