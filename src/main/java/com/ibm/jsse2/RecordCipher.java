/*
 * Encrypts and decrypts TLS record payloads in place for one direction of a connection, using a
 * padded block cipher, a stream cipher or GCM. getInstance rejects disallowed suites, returns the
 * shared nullInstance for the null suite, and otherwise builds an instance that holds the cipher,
 * key, IV and random source. The byte-array and ByteBuffer entry points each branch on isGcm. The
 * block path prepends a random explicit IV from TLS 1.1 on, pads and calls Cipher.update;
 * decryption checks and strips that padding with a fixed number of byte comparisons. The GCM path
 * reinitialises the cipher for each record with a nonce made from the stored IV plus eight random
 * bytes, and with AAD holding the sequence counter, which advances once per record, so records
 * must go through one instance in record order. Callers must leave spare room after the data,
 * because output grows by the IV and padding or by 24 bytes of nonce and tag.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts and decrypts record payloads with a block, stream or GCM cipher.
 */

final class RecordCipher {
    /**
     * Filled once by the static initializer. Code elsewhere picks entries by index, as Debug
     * option names, as message and exception texts, and as the algorithm name that isGcm matches.
     */
    private static final String[] strings;

    /**
     * Set at the end of the static initializer. Every dump first checks that it is non-null, then
     * asks Debug.isOn for a named option.
     */
    private static final Debug debug;

    // singleton indicating no encryption is active
    static final RecordCipher nullInstance;

    /**
     * Decides the record rules: explicit IVs and the sequence counter from TLS 1.1 on, strict
     * padding checks from TLS 1.0 on, and the protocol bytes in the GCM AAD.
     */
    private final ProtocolVersion version;
    /**
     * Null only in nullInstance. Every encrypt and decrypt method tests for that first and passes
     * the data through unchanged.
     */
    private final Cipher cipher;
    /**
     * Kept so the GCM paths can call init again for each record, and so release can dispose of a
     * PKCS#11 key.
     */
    private final SecretKey key;

    // block size used to calculate padding; 0 for stream ciphers
    private int blockSize;

    // AEAD authentication tag length, in bytes.
    static final int TAG_SIZE = 16;

    /**
     * Copied from the cipher suite. isAead reports it and isComplete uses it to skip the
     * block-length rule.
     */
    private final boolean aead;
    /**
     * Source of the explicit CBC IVs and of the 8-byte GCM explicit nonces. When the caller passes
     * null, the provider's SecureRandom is used.
     */
    private SecureRandom random;
    /**
     * For GCM the record methods cast this to IvParameterSpec and use its bytes as the leading
     * part of the 12-byte nonce. It must therefore be non-null and no longer than 4 bytes.
     */
    private AlgorithmParameterSpec paramSpec;

    // record sequence number used in the GCM additional authenticated data
    private SequenceNumber sequence;

    /**
     * Only nullInstance is built this way. Because cipher is null, every encrypt and decrypt
     * method returns the input length and leaves the bytes as they are.
     */
    private RecordCipher() {
        this.version = ProtocolVersion.NONE;
        this.cipher = null;
        aead = false;
        key = null;
    }

    /**
     * Chooses the mode from encrypt, fills in a default random source and a default IV, and
     * initialises the cipher. Any failure other than NoSuchAlgorithmException is rethrown as
     * NoSuchAlgorithmException with the suite in its message and the original as its cause.
     */
    private RecordCipher(
            ProtocolVersion version,
            CipherSuites.CipherSuite cipherSuite,
            SecretKey key,
            IvParameterSpec iv,
            SecureRandom random,
            boolean encrypt) throws NoSuchAlgorithmException {

        try {
            this.version = version;
            this.cipher = CryptoProvider.getCipher(cipherSuite.transformation);
            this.key = key;

            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            this.aead = cipherSuite.aead;
            if (random == null ) {
                this.random = CryptoProvider.getSecureRandom();
            } else {
                this.random = random;
            }

            // From TLS 1.1 on, decryption starts from a zero IV of the suite's IV size.
            if (iv == null &&  cipherSuite.ivSize != 0 && mode == Cipher.DECRYPT_MODE && version.value >= ProtocolVersion.TLS11.value) {
                // With explicit IVs, the CBC IV affects only the first decrypted block. That block
                // is the sender's explicit IV, which decrypt and decryptBuffer discard, so a zero
                // IV is enough.
                iv = cachedIv(cipherSuite.ivSize);
            }
            this.paramSpec = iv;

            if (! isGcm(cipher) ) {
                cipher.init(mode, key, iv, this.random);
                if (debug != null && Debug.isOn(strings[5])) {
                    System.out.println(strings[8] + cipherSuite.transformation
                                    + strings[3]
                                       + cipher.getProvider());
                }
            } else {
                // GCM is initialised again for every record; a placeholder nonce and AAD are used here.
                byte[] nonce = new byte[12];
                byte[] aad = {0x1, 0x1, 0x1, 0x1, 0x1, 0x1};
                final GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
                // This init ties the key to the cipher early, so a bad key or provider fails here
                // and is wrapped as NoSuchAlgorithmException. It does not set the real per-record
                // nonce.
                this.cipher.init(mode, key, gcmSpec);
                this.cipher.updateAAD(aad, 0, aad.length);
            }
            this.blockSize = cipher.getBlockSize();
            // A block size of 1 means a stream cipher. Storing 0 makes the encrypt and decrypt
            // paths skip IV and padding handling, and makes isComplete accept any length.
            if (blockSize == 1) {
                blockSize = 0;      // not using block cipher
            }

            // GCM records carry the sequence number in their additional authenticated data
            if (version.value >= ProtocolVersion.TLS11.value && isGcm(cipher)) {
                // Only TLS 1.1+ GCM instances get a counter, and every GCM record method
                // dereferences it.
                this.sequence = new SequenceNumber();
            }

        } catch (NoSuchAlgorithmException e) {
            // Rethrown as is, so the generic handler below does not wrap it a second time.
            throw e;
        } catch (Exception exc) {
            throw new NoSuchAlgorithmException(strings[28] + cipherSuite, exc);
        } catch (ExceptionInInitializerError exc) {
            // A provider class that fails its static initialisation is reported the same way as an
            // exception from init.
            throw new NoSuchAlgorithmException(strings[28] + cipherSuite, exc);
        }
    }

    static RecordCipher getInstance(
            ProtocolVersion protocolVersion,
            CipherSuites.CipherSuite cipherSuite,
            SecretKey  key,
            IvParameterSpec iv,
            SecureRandom   random,
            boolean encrypt
            ) throws NoSuchAlgorithmException {
        // A disallowed suite is rejected before any object is made. The null suite shares the one
        // nullInstance, and every other suite gets a new instance for the given direction.
        if (cipherSuite.allowed == false) {
            throw new NoSuchAlgorithmException(strings[27] + cipherSuite);
        } else if (cipherSuite == CipherSuites.NULL_CIPHER) {
            return nullInstance;
        } else {
            return new RecordCipher(protocolVersion, cipherSuite, key, iv, random, encrypt);
        }
    }

    /**
     * Created on first use and shared by all instances. It maps an IV size to a single zero-filled
     * spec.
     */
    private static Hashtable<Integer, IvParameterSpec> ivCache = null;
    /**
     * For example, the first call with 16 stores a spec of 16 zero bytes, and each later call with
     * 16 returns that same object instead of allocating a new one.
     */
    private static IvParameterSpec cachedIv(int blockSize) {
        if (ivCache == null) {
            ivCache = new Hashtable<Integer, IvParameterSpec>(5);
        }
        IvParameterSpec result = ivCache.get(blockSize);
        if (result == null) {
            result = new IvParameterSpec(new byte[blockSize]);
            ivCache.put(blockSize,  result );
        }
        return result;
    }

    /**
     * Encrypts len bytes of buf at offset in place and returns the encrypted length.
     *
     * Block ciphers get an explicit IV prepended from TLS 1.1 on, and padding appended.
     */
    int encrypt(byte[] buf, int offset, int len, byte contentType) {
        // The null cipher leaves the plaintext as it is and reports the same length.
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            return encryptRecord(buf, offset, len, contentType);
        }
        try {
            if (blockSize != 0) {
                // From TLS 1.1 on, prepend a random explicit IV.
                if (this.version.value >= ProtocolVersion.TLS11.value) {
                    // The data is moved right by one block and a random IV is written in front.
                    // System.arraycopy copes with the overlap, but buf needs room for the IV and
                    // the padding after the data. For example, with len 20 and block 16, the IV
                    // makes 36 bytes and padding makes 48.
                    byte[] explicitIV = new byte[blockSize];
                    this.random.nextBytes(explicitIV);
                    System.arraycopy(buf, offset, buf, offset + explicitIV.length, len);
                    System.arraycopy(explicitIV, 0, buf, offset, explicitIV.length);
                    len += explicitIV.length;
                }
                len = addPadding(buf, offset, len, blockSize);
            }
            if (debug != null && Debug.isOn(strings[6])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[29] + len);
                dumpHexRange(hd, buf, offset, len);
            }

            // Input and output share the array and the offset. After padding, the input is whole
            // blocks, so the provider should return exactly len bytes; any other count means it
            // held data back, which the record layer cannot accept.
            int output = cipher.update(buf, offset, len, buf, offset);
            if (output != len) {
                throw new RuntimeException(
                    strings[20] +
                    cipher.getProvider().getName());
            }
            return output;
        } catch (ShortBufferException e) {
            // A ShortBufferException is rethrown as ArrayIndexOutOfBoundsException, so callers
            // only see unchecked exceptions.
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }
    /**
     * Works on the bytes between position and limit, in place. contentType is used only by the GCM
     * path. On return, position marks the end of the output and the result is its length.
     */
    int encryptBuffer(ByteBuffer buf, Byte contentType) {
        int len = buf.remaining();
        if (cipher == null) {
            // The null cipher consumes the data without changing it: position moves to limit.
            buf.position(buf.limit());
            return len;
        }
        if (isGcm(cipher)) {
            return encryptBufferGcm(buf, contentType);
        }
       try {
            int bufPos = buf.position();

            if (blockSize != 0) {
                // If TLS 1.1 or later, prepend the IV.
                if (this.version.value >= ProtocolVersion.TLS11.value) {
                    byte[] explicitIV = new byte[blockSize];
                    this.random.nextBytes(explicitIV);
                    byte[] tmpBuf = null;
                    int endOffset = buf.limit();

                    // Try just modifying the byteBuffer directly; if ByteBuffer does not support
                    // .array(), copy and reset.
                    if (buf.hasArray()) {
                        // Bytes are shifted in the backing array and then limit grows by one
                        // block. The buffer's capacity must allow the larger limit, or
                        // ByteBuffer.limit throws IllegalArgumentException.
                        int tmpOffset = buf.arrayOffset();
                        byte[] tmp = buf.array();

                        System.arraycopy(tmp, tmpOffset + bufPos, tmp, tmpOffset + bufPos + explicitIV.length, endOffset - bufPos);
                        buf.limit(endOffset + explicitIV.length);
                    } else {
                        // Without a backing array, the remaining bytes are copied out and written
                        // back one block further on. The put moves position to the new limit.
                        tmpBuf = new byte[endOffset - bufPos];
                        buf.get(tmpBuf, 0, endOffset-bufPos);
                        buf.position(bufPos + explicitIV.length);
                        buf.limit(endOffset + explicitIV.length);
                        buf.put(tmpBuf);
                    }
                    // The IV goes into the gap at the start, and position returns there so padding
                    // and encryption cover IV plus data.
                    buf.position(bufPos);
                    buf.put(explicitIV);
                    buf.position(bufPos);
                }
                // addPaddingBuffer leaves position and limit at the end of the padding. Moving
                // back to bufPos makes the remaining bytes the whole padded record.
                len = addPaddingBuffer(buf, blockSize);
                buf.position(bufPos);
            }

            if (debug != null && Debug.isOn(strings[6])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[29] + len);
                dumpHexBuffer(hd, buf);
                // Restores the start position in case the dump moved it, so encryption begins at
                // the record start.
                buf.position(bufPos);
            }
            // The duplicate shares the content but has its own position. update reads through it
            // and writes into buf at the same place, which makes the operation in place.
            ByteBuffer rDataBuf = buf.duplicate();      // input buffer
            int output = cipher.update(rDataBuf, buf);
            // In-place update keeps the read and write positions in step. If they differ, input
            // and output overlapped in a way the code cannot accept.
            if (buf.position() != rDataBuf.position()) {
                throw new RuntimeException(
                        strings[30]);
            }
            if (output != len) {
                throw new RuntimeException(
                        strings[20] +
                        cipher.getProvider().getName());
        }
            return output;
        } catch (ShortBufferException e) {
        	// Wraps the ShortBufferException as an unchecked exception and keeps it as the cause.
        	RuntimeException rt = new RuntimeException(e.toString());
            rt.initCause(e);
            throw rt;
        }
    }

    // GCM records only: encrypt the remaining bytes, prepend the explicit nonce, write them back and advance the sequence number.
    int encryptBufferGcm (ByteBuffer in, byte contentType) {
        // The buffer needs capacity for 24 more bytes past its limit. For example, 100 plaintext
        // bytes become 8 nonce bytes, 100 ciphertext bytes and a 16-byte tag, 124 bytes in all,
        // written from inPos.
        int inPos = in.position();
         int messageLength = in.remaining();
        int pLimit = in.limit();

        // The additional authenticated data is the sequence number (8 bytes), content type (1 byte),
        //   protocol version (2 bytes) and length (2 bytes).
        // The 12-byte GCM nonce is the implicit IV followed by an 8-byte explicit nonce.

        byte[] explicitNonce = new byte[8];             // explicit nonce
        this.random.nextBytes(explicitNonce);

        // Set up additional authenticated data.
        byte[] aad = buildAad(sequence.getCounter(), contentType, messageLength);

        // Construct initialization nonce value
        byte[] iv = ((IvParameterSpec) paramSpec).getIV();
        byte[] nonce = buildNonce(iv, explicitNonce);

        byte[] tobecrypted = new byte[pLimit-inPos];
        // Read in bytes.  Count should start at inPos
        for (int i = 0; i < tobecrypted.length; i++) {
            // Absolute gets copy the plaintext without moving the buffer's position.
            tobecrypted[i] = in.get(inPos+i);
        }

        if (debug != null && Debug.isOn(strings[6])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[17]);
            dumpHex(hd, nonce);
            System.out.println(strings[14]);
            dumpHex(hd, aad);
            System.out.println(strings[15] + messageLength);
            dumpHex(hd, tobecrypted);
        }

        // GCM output is the ciphertext, the same length as the input, followed by the 16-byte tag.
        byte[] encryptedPayload = new byte[pLimit-inPos + TAG_SIZE];
        final GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(tobecrypted, 0, (pLimit-inPos), encryptedPayload, 0);

            if (debug != null && Debug.isOn(strings[6])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[23]);
                dumpHex(hd, encryptedPayload);
            }
        } catch (Exception e1) {
            // Any init or cipher failure becomes a RuntimeException that carries only the message.
            // The counter is not advanced.
            throw new RuntimeException(strings[16] + e1.getMessage());
        }

        int encryptedLength = encryptedPayload.length + explicitNonce.length;
        byte[] encryptedOut = new byte[encryptedLength];
        System.arraycopy(explicitNonce, 0, encryptedOut, 0, explicitNonce.length);
        System.arraycopy(encryptedPayload, 0, encryptedOut, explicitNonce.length, encryptedPayload.length);

        // Advanced only after a successful encryption, so the next record's AAD uses the next
        // counter value.
        sequence.increment();           // increment sequence number
        int bufUpdate = inPos+encryptedLength;
        // Limit is raised first so the longer output fits. Position ends at the end of the written
        // record.
        in.limit(bufUpdate);
        in.position(inPos);
        in.put(encryptedOut, 0, encryptedLength);
        in.position(bufUpdate);
        return encryptedLength;
    }

    // Decrypts len bytes of buf at offset in place and returns the length without IV and padding.
    int decrypt(byte[] buf, int offset, int len, int macLength, byte contentType)
            throws BadPaddingException {
        // The null cipher returns the data unchanged.
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            return decryptRecord(buf, offset, len, contentType);
        }
        try {
            // Decrypts in place. As with encryption, any output count other than len is treated as
            // a provider error.
            int output = cipher.update(buf, offset, len, buf, offset);
            if (output != len) {
                throw new RuntimeException(
                        strings[20] +
                        cipher.getProvider().getName());
            }
            if (debug != null && Debug.isOn(strings[6])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                dumpHexRange(hd, buf, offset, output);
            }
            if (blockSize != 0) {
                // checkPadding returns the length of data plus MAC with the padding removed. For
                // example, 64 decrypted bytes ending in the pad byte 11 give 52.
                output = checkPadding(buf, offset, output, macLength, blockSize, version);
                if (version.value >= ProtocolVersion.TLS11.value) {
                    // From TLS 1.1 on, the first block is the explicit IV. If less than one block
                    // is left after removing the padding, the record is rejected.
                    if (output < blockSize) {
                        throw new BadPaddingException(strings[21]);
                    }
                    // The IV block is dropped by moving the rest to offset. Continuing the example
                    // above, 52 minus 16 leaves 36 bytes.
                    System.arraycopy(buf, offset + blockSize, buf, offset, output - blockSize);
                    output -= blockSize;
                }
            }
            return output;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    int decryptBuffer(ByteBuffer buf, int macLength, byte contentType) throws BadPaddingException {
        int len = buf.remaining();
        if (cipher == null) {
            buf.position(buf.limit());
            return len;
        }
        if (isGcm(cipher)) {
            // A GCM record must hold at least the 8-byte explicit nonce and the 16-byte tag. A
            // 23-byte record, for example, is rejected before any copying.
            if (len < 8 + TAG_SIZE) {
                throw new BadPaddingException("GCM record too short: " + len);
            }
            return decryptRecordBuffer(buf, contentType);
        }
        try {
            int bufPos = buf.position();

            ByteBuffer rDataBuf = buf.duplicate();
            // Decrypts in place through a duplicate, as encryptBuffer does, and leaves buf's
            // position after the decrypted bytes.
            int output = cipher.update(rDataBuf, buf);
            if (output != len) {
                throw new RuntimeException(
                        strings[20] +
                        cipher.getProvider().getName());
            }
            if (debug != null && Debug.isOn(strings[6])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(strings[33] + output);
                    ByteArrayOutputStream outHex = new ByteArrayOutputStream();
                    // The dump reads a duplicate that starts at the record start, so buf's
                    // position does not change.
                    hd.encodeBuffer(buf.duplicate().position(bufPos), outHex);
                    System.out.println(outHex.toString(strings[19]));
                } catch (IOException e) {
                }
            }
            if (blockSize != 0) {
                // Position goes back to the record start so checkPaddingBuffer sees the whole
                // decrypted record. On return, it leaves both position and limit where the padding
                // begins.
                buf.position(bufPos);
                output = checkPaddingBuffer(buf, macLength, blockSize, version);
                if (version.value >= ProtocolVersion.TLS11.value) {
                    if (output < blockSize) {
                        throw new BadPaddingException(strings[21]);
                    }
                    byte[] tmpBuf = null;
                    // At this point the limit is the end of data plus MAC, so the shift below
                    // moves only those bytes.
                    int endOffset = buf.limit();

                    if (buf.hasArray()) {
                        int tmpOffset = buf.arrayOffset();
                        byte[] tmp = buf.array();

                        // Copies everything after the IV block down to bufPos, then shortens limit
                        // by one block.
                        System.arraycopy(tmp, tmpOffset + bufPos + blockSize, tmp, tmpOffset + bufPos, endOffset - bufPos - blockSize);
                        buf.limit(endOffset - blockSize);
                    } else {
                        // Without a backing array, the bytes after the IV are copied out and
                        // written back at bufPos.
                        tmpBuf = new byte[endOffset - bufPos - blockSize];
                        buf.position(bufPos + blockSize);
                        buf.get(tmpBuf);

                        buf.position(bufPos);
                        buf.put(tmpBuf);

                        buf.limit(endOffset - blockSize);
                    }
                    // Position moves to limit, so the decrypted bytes count as consumed, the same
                    // as in the null path.
                    buf.position(buf.limit());
                    output -= blockSize;
                }
            }
            return output;
        } catch (ShortBufferException e) {
            RuntimeException rt = new RuntimeException(e.toString());
            rt.initCause(e);
            throw rt;
        }
    }

    /**
     * Add padding to the buffer up to a multiple of the block size.
     *  A new array is NOT created.
     */
    private static int addPadding(byte[] buf, int offset, int len,
            int blockSize) {
        // One more than len because at least one padding byte is always added. The total is then
        // rounded up to the block size. For example, len 20 and block 16 give 21, rounded to 32;
        // pad is 12 and twelve bytes of value 11 are written. len 15 gives exactly 16, so one byte
        // of value 0 is written.
        int newlen = len + 1;
        // pad to the block size
        if (newlen % blockSize != 0) {
            newlen = ((newlen + (blockSize - 1)) / blockSize) * blockSize;
        }
        // Each padding byte, including the last one, holds pad minus one. checkPadding reads that
        // last byte back as the padding length.
        byte pad = (byte)(newlen - len);

        // ensure our buffer is long enough
        if (buf.length < newlen + offset) {
            // Checked before anything is written, so a short buffer is left as it was.
            throw new IllegalArgumentException(strings[22]);
        }
        int pos = offset + len;
        for (int i = 0; i < pad; i++) {
            buf[pos++] = (byte)(pad - 1);
        }
        return newlen;
    }

    private static int addPaddingBuffer(ByteBuffer buf, int blockSize) {
        int len = buf.remaining();
        int off = buf.position();
        // Uses the same rounding as addPadding, applied to the bytes from position to limit.
        int newlen = len + 1;
        // pad to the block size
        if (newlen % blockSize != 0) {
            newlen = ((newlen + (blockSize - 1)) / blockSize) * blockSize;
        }
        byte pad = (byte)(newlen - len);

        // Raises the limit to cover the padding. Capacity must allow it, and the absolute puts
        // below do not move position.
        buf.limit(off+newlen);

        int pos = off + len;

        for (int i = 0; i < pad; i++) {
            buf.put(pos++, (byte)(pad-1));
        }
        // Position and limit are left at the end of the padding.
        buf.position(pos);
        buf.limit(pos);

        return newlen;
    }

    /**
     * Compares bytes against pad, cycling through the count bytes at offset
     * for 257 comparisons in all.
     *
     *     returned array contents:
     *
     *     int[0] = number of bytes that differ from pad
     *     int[1] = number of bytes that match pad
     */
    private static int[] countMatches(byte[] buf, int offset, int count,
        byte pad) {
        // A non-positive count would leave the outer loop with nothing to compare and it would
        // never end, so such input is rejected.
        if (count <= 0) {
            throw new RuntimeException(
            	strings[31]);
        }
        int[] checkvals = new int[2];   // [0] counts bad bytes; [1] counts matching bytes
        checkvals[0] = checkvals[1] = 0;

        // Always make 257 comparisons, whatever count is.
        for (int ii = 0; ii <= 256; ) {
            for (int i = 0; i < count && ii <= 256; ++i,++ii) {
                if (buf[offset+i] == pad) {
                    checkvals[1]++;
                } else {
                    checkvals[0]++;
                }
            }
        }
        return checkvals;
    }

    /**
     * Same comparison count as countMatches, over the bytes from position to limit. mark and reset
     * rewind to the start after each pass and leave the position where it began.
     */
    private static int[] countMatchesBuffer(ByteBuffer buf, byte pad) {
        // An empty buffer would make the loop spin forever, so it is rejected.
        if (!buf.hasRemaining()) {
            throw new RuntimeException(strings[10]);
        }
        int[] checkvals = new int[2];
        checkvals[0] = checkvals[1] = 0;
        buf.mark();

        for (int ii = 0; ii <= 256; ) {
          while (buf.hasRemaining() && ii <= 256) {
                if (buf.get() == pad) {
                    checkvals[1]++;
                } else {
                    checkvals[0]++;
                }
                ++ii;
            }
            buf.reset();
        }
        return checkvals;
    }

    /**
     * Checks the padding at the end of len bytes and returns the length without it.
     */
    private static int checkPadding(byte[] buf, int offset, int len,
            int macLength, int blockSize, ProtocolVersion version)
            throws BadPaddingException {
        // last byte is the length of padding
            int padOffset = offset + len - 1;

          // The pad byte is read as unsigned, 0 to 255.
          int pad = buf[padOffset] & 0xFF;

          // length without the padding
          int macOffset = len - (pad + 1);

          // The claimed padding leaves less than one MAC. The comparisons still run over the whole
          // record before the exception, so this failure does similar work to the normal path.
          if (macOffset - macLength < 0) {
            // consume all padding bytes, ignoring the results
            countMatches(buf, offset, len, (byte)(pad & 0xFF));

            // Throw bad padding - the pad value in the byte is too large.
            throw new BadPaddingException(strings[24] + pad);
          }

          // Checks the pad+1 bytes from macOffset, the padding plus the length byte itself. Every
          // one of them must equal pad.
          int[] results = countMatches(buf, offset + macOffset, pad + 1, (byte)(pad & 0xFF));

        // Check for TLS padding at this point.
        if (version.value >= ProtocolVersion.TLS10.value) {
                if (results[0] != 0) {
                  throw new BadPaddingException(strings[26]);
                }
        } else if ((pad > blockSize)) {
          throw new BadPaddingException(strings[25]);
        }
        // The returned length covers data plus MAC.
        return macOffset;
    }

    private static int checkPaddingBuffer(ByteBuffer buf, int macLength, int blockSize, ProtocolVersion version)
            throws BadPaddingException {
          int len = buf.remaining();
          int offset = buf.position();

        // The pad byte is read by absolute index, so position does not move.
        int pad = buf.get(offset+len-1) & 0xFF;
        int macOffset = len - (pad + 1);

        if (macOffset - macLength < 0) {
          // consume all padding bytes, ignoring the results
          countMatchesBuffer(buf.duplicate(), (byte)(pad & 0xFF));
          throw new BadPaddingException(strings[24] + pad);
        }
        // The duplicate starts at the padding and ends at the record end, so exactly pad+1 bytes
        // are compared, cycling to 257 comparisons.
        int[] results = countMatchesBuffer(buf.duplicate().position(offset+macOffset), (byte)(pad & 0xFF));
        if (version.value >= ProtocolVersion.TLS10.value) {
                if (results[0] != 0) {
                  throw new BadPaddingException(strings[26]);
                }
        } else if ((pad > blockSize)) {
          throw new BadPaddingException(strings[25]);
        }

        // Position and limit end where the padding starts.
        buf.position(offset+macOffset);
        buf.limit(offset+macOffset);

        return macOffset;
    }
    /**
     * Returns the cipher's final output. If the call throws any exception, it returns null
     * instead.
     */
    byte[] doFinal(byte[] in) {
        try {
            return cipher.doFinal(in);
        } catch (Exception e) {

        }
        return null;
    }
    /**
     * Release resources when service no longer needed.
     *
     * A PKCS#11 key is removed as well.
     */
    void release() {
        try {
            if (cipher != null) {
                // doFinal resets the cipher. If it throws, the catch below also skips the key
                // step.
                cipher.doFinal();
            }
            // If this is a PKCS11 Key, ensure it is destroyed.
            if (key != null && key instanceof P11Key) {
                if (debug != null && Debug.isOn(strings[5])) {
                    System.out.println( strings[32]);
                }
                ((P11Key)key).rm();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    boolean isAead() {
        return this.aead;
    }

    boolean isNull() {
        // True for nullInstance.
        return this.cipher == null;

    }

    /**
     * Tells whether offset bytes are enough for the encrypted form of a messageLength-byte
     * message. For AEAD and stream ciphers, offset only has to reach messageLength.
     */
    boolean isComplete(int messageLength, int offset){
        boolean result = false;
        if (this.aead || blockSize == 0) {
            result = offset >= messageLength;
        } else {
            // The length must be a whole number of blocks covering the message and at least one
            // padding byte, plus an explicit IV block from TLS 1.1 on.
            if ((offset % blockSize) == 0) {
                    // For example, with block 16 under TLS 1.1, messageLength 20 gives 21 plus 16
                    // for the IV, 37. offset 48 is accepted and 32 is not. messageLength 5 gives
                    // 6, raised to 16, then 32.
                    int pl = messageLength + 1;
                    if (pl < blockSize) {
                        pl = blockSize;
                    }
                if (this.version.value >= ProtocolVersion.TLS11.value) {
                    pl += blockSize;
                }
                if (offset >= pl) {
                    result = true;
                }
            }
        }
        return result;
    }

    // ** Aead methods

  // GCM: encrypt in place and prepend the explicit nonce
  private int encryptRecord (byte[] in, int offset, int messageLength, byte contentType) {
      // The additional authenticated data is the sequence number (8 bytes), content type (1 byte),
      // protocol version (2 bytes) and length (2 bytes).
      // The 12-byte GCM nonce is the implicit IV followed by an 8-byte explicit nonce.

      byte[] tobecrypted = new byte[messageLength];
      // The plaintext is copied out first because the output overwrites the same bytes, starting
      // at offset. in needs room for messageLength plus 24 bytes there.
      System.arraycopy(in, offset, tobecrypted, 0, messageLength);

      byte[] explicitNonce = new byte[8];             // explicit nonce
      this.random.nextBytes(explicitNonce);

      // Set up additional authenticated data.
      byte[] aad = buildAad(sequence.getCounter(), contentType, messageLength);

      // Construct initialization nonce value
      byte[] iv = ((IvParameterSpec) paramSpec).getIV();
      byte[] nonce = buildNonce(iv, explicitNonce);

      if (debug != null && Debug.isOn(strings[6])) {
          HexDumpEncoder hd = new HexDumpEncoder();
          System.out.println(strings[17]);
          dumpHex(hd, nonce);
          System.out.println(strings[14]);
          dumpHex(hd, aad);
          System.out.println(strings[15] + messageLength);
          dumpHex(hd, tobecrypted);
      }
      byte[] encryptedPayload = new byte[messageLength + TAG_SIZE];
      final GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
      try {
          // A fresh init with the record's own nonce for each record, since GCM must not reuse a
          // nonce with the same key.
          this.cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
          if (debug != null && Debug.isOn(strings[5])) {
              System.out.println(strings[8] + cipher.getAlgorithm()
                              + strings[3] + cipher.getProvider());
          }
          this.cipher.updateAAD(aad, 0, aad.length);
          this.cipher.doFinal(tobecrypted, 0, messageLength, encryptedPayload, 0);
      } catch (Exception exc) {
          throw new RuntimeException(strings[16] + exc.getMessage());
      }

      // For example, 100 bytes of plaintext give 8 + 100 + 16 = 124.
      int encryptedLength = messageLength + TAG_SIZE + explicitNonce.length;
      byte[] encryptedOut = new byte[encryptedLength];
      System.arraycopy(explicitNonce, 0, encryptedOut, 0, explicitNonce.length);
      System.arraycopy(encryptedPayload, 0, encryptedOut, explicitNonce.length, encryptedPayload.length);
      // The nonce, ciphertext and tag overwrite the record from offset.
      System.arraycopy(encryptedOut, 0, in, offset, encryptedOut.length);

      if (debug != null && Debug.isOn(strings[6])) {
          HexDumpEncoder hd = new HexDumpEncoder();
          System.out.println(strings[13] + encryptedPayload.length);
          dumpHex(hd, encryptedPayload);
      }
      // The counter advances only after success. An exception above leaves it unchanged for the
      // next attempt.
      sequence.increment();       // increment sequence number

      return encryptedLength;
}

  // GCM: decrypt the record at the buffer's position in place
  private int decryptRecordBuffer(ByteBuffer in, byte contentType) {

      // Expects at least 24 bytes between position and limit. decryptBuffer checks this before the
      // call.
      int inPos = in.position();
      int pLimit = in.limit();

      // The record is an 8-byte explicit nonce, the ciphertext and the authentication tag.

      byte[] explicitNonce = new byte[8];
      // Absolute reads of the explicit nonce leave position at inPos, so the plaintext is later
      // written from the record start.
      for (int ii = 0; ii < 8; ii++) {
          explicitNonce[ii] = in.get(inPos+ii);
      }

      byte[] iv = ((IvParameterSpec) paramSpec).getIV();
      byte[] nonce = buildNonce(iv, explicitNonce);

      // Set up additional authenticated data.
      int tobeDecryptedLen = pLimit-inPos-explicitNonce.length-TAG_SIZE;
      byte[] aad = buildAad(sequence.getCounter(), contentType, tobeDecryptedLen);

      byte[] inputBytes = new byte[pLimit-inPos-explicitNonce.length];
      byte[] outputBytes = new byte[tobeDecryptedLen];

      // Ciphertext and tag follow the explicit nonce
      for (int ii = 0; ii < pLimit-inPos-explicitNonce.length; ii++ ) {
          // Copies the ciphertext and tag, which come after the 8-byte nonce.
          inputBytes[ii] = in.get(inPos+8+ii);
      }

      try {
              final GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
              this.cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
              if (debug != null && Debug.isOn(strings[5])) {
                  System.out.println(strings[8] + cipher.getAlgorithm()
                                  + strings[3] + cipher.getProvider());
              }
              this.cipher.updateAAD(aad, 0, aad.length);
              // doFinal checks the tag. A mismatch or any other failure becomes a
              // RuntimeException, and neither the buffer nor the counter changes.
              this.cipher.doFinal(inputBytes, 0, inputBytes.length, outputBytes, 0);
          } catch (Exception e1) {
              throw new RuntimeException(strings[0] + e1.getMessage());
          }

          if (debug != null && Debug.isOn(strings[6])) {
              HexDumpEncoder hd = new HexDumpEncoder();
              System.out.println(strings[1]);
              dumpHex(hd, nonce);
              System.out.println(strings[9]);
              dumpHex(hd, aad);
              System.out.println(strings[4] + outputBytes.length);
              dumpHex(hd, outputBytes);
          }

          // The relative put writes from inPos over the old nonce and leaves position at the end
          // of the plaintext. The new limit then equals position.
          in.put(outputBytes, 0, outputBytes.length);
          in.limit(inPos + outputBytes.length);
          sequence.increment();
          return outputBytes.length;
      }

  private int decryptRecord(byte[] in, int offset, int messageLength, byte contentType)
          throws BadPaddingException {

      // Needs the 8-byte nonce and the 16-byte tag, so at least 24 bytes.
      if (messageLength < 8 + TAG_SIZE) {
          throw new BadPaddingException("GCM record too short: " + messageLength);
      }

      byte[] inputBytes = new byte[messageLength];
      System.arraycopy(in, offset, inputBytes, 0, messageLength);

      byte[] explicitNonce = new byte[8];
      System.arraycopy(inputBytes, 0, explicitNonce, 0, explicitNonce.length);

      byte[] iv = ((IvParameterSpec) paramSpec).getIV();
      byte[] nonce = buildNonce(iv, explicitNonce);

      // The payload is the ciphertext followed by the tag.
      byte[] payload = new byte[inputBytes.length - explicitNonce.length];
      System.arraycopy(inputBytes, explicitNonce.length, payload, 0, payload.length);

      // The AAD carries the plaintext length, the payload minus the tag, to match what the sender
      // authenticated.
      byte[] aad = buildAad(sequence.getCounter(), contentType, payload.length - TAG_SIZE);

      byte[] outputBytes = new byte[payload.length - TAG_SIZE];

      if (debug != null && Debug.isOn(strings[6])) {
          HexDumpEncoder hd = new HexDumpEncoder();
          System.out.println(strings[1]);
          dumpHex(hd, nonce);
          System.out.println(strings[9]);
          dumpHex(hd, aad);
          System.out.println(strings[7] + payload.length);
          dumpHex(hd, payload);
      }

      try {
              final GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
              this.cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
              if (debug != null && Debug.isOn(strings[5])) {
                  System.out.println(strings[8] + cipher.getAlgorithm()
                                  + strings[3] + cipher.getProvider());
              }
              this.cipher.updateAAD(aad, 0, aad.length);
              // Authentication happens here. On failure, the array and the counter are left
              // unchanged.
              this.cipher.doFinal(payload, 0, payload.length, outputBytes, 0);
          } catch (Exception e1) {
              throw new RuntimeException(strings[0] + e1.getMessage());
          }

          if (debug != null && Debug.isOn(strings[6])) {
              HexDumpEncoder hd = new HexDumpEncoder();

              System.out.println(strings[4] + outputBytes.length );
              dumpHex(hd, outputBytes);
          }

          int outLength = (messageLength - 8 - TAG_SIZE);
          // The plaintext overwrites the record from offset. The return value equals
          // outputBytes.length.
          System.arraycopy(outputBytes, 0, in, offset, outputBytes.length);

          // Increment sequence number.
          sequence.increment();

          return outLength;
      }

  private boolean isGcm(Cipher c) {
      // Compares the cipher's transformation name with a fixed table entry, ignoring case. Each
      // encrypt and decrypt call makes this check.
      return c.getAlgorithm().equalsIgnoreCase(strings[11]);
  }

  // Helper construction for additional authenticated data
  private byte[] buildAad(byte[] sequenceNumber, byte contentType, int lengthHeader) {
       // 13 bytes: the 8-byte counter, the content type, the major and minor version bytes, and
       // the length as two big-endian bytes. For example, a length of 300 is stored as 0x01, 0x2C.
       // Only the low 16 bits of the length are kept.
       byte[] aad = new byte[13];                      //  sequence number
      System.arraycopy(sequenceNumber, 0, aad, 0, sequenceNumber.length);
      aad[8] = contentType;                       //  content type
      aad[9] = this.version.major;                //  protocol version
      aad[10] = this.version.minor;
      aad[aad.length-2] = (byte)(lengthHeader>>8);  //  length
      aad[aad.length-1] = (byte)lengthHeader;
      return aad;
  }

  private byte[] buildNonce(byte[] base, byte[] explicitNonce) {
      // The stored IV bytes come first and the 8 explicit bytes follow. A 4-byte IV fills all 12
      // bytes; a longer one overflows the array.
      byte[] result = new byte[12];         // 12-byte nonce

      int implicitIVLen = base.length;
      System.arraycopy(base, 0, result, 0, implicitIVLen);
      System.arraycopy(explicitNonce, 0, result, implicitIVLen, 8);
      return result;
  }

  private static void dumpHex(HexDumpEncoder hd, byte[] bytes) {
        ByteArrayOutputStream outHex = new ByteArrayOutputStream();
        // A null array prints a fixed table message instead of a dump. Encoding errors are
        // ignored.
        if (bytes == null) {
            System.out.println(strings[18]);
        } else try {
            hd.encodeBuffer(bytes, outHex);
            System.out.println(outHex.toString(strings[19]));
            outHex.reset();
        } catch (IOException e) {
        }
    }

  private static void dumpHexRange(HexDumpEncoder hd, byte[] buf, int offset, int len)  {
      // Copies only the given range, so the dump shows that slice and not the whole array.
      byte[] data = new byte[len];
      System.arraycopy(buf, offset,  data, 0, len);
      dumpHex(hd, data);
    }

  private static void dumpHexBuffer(HexDumpEncoder hd, ByteBuffer buf) {
        ByteArrayOutputStream outHex = new ByteArrayOutputStream();

        // A buffer with limit 0 prints the fixed message. Otherwise the dump reads from the
        // current position.
        if (buf.limit() == 0) {
            System.out.println(strings[18]);
        } else try {
            hd.encodeBuffer(buf, outHex);
            System.out.println(outHex.toString(strings[19]));
            outHex.reset();
        } catch (IOException e) {
        }
    }

    // Decodes the string table.
    static {
        // Fills all 34 entries in order. step starts at -1, so the default case stores entry 0.
        // Each case then stores the current entry and moves i and step on by one, until case 32
        // stores entry 33 and the loop ends.
        String[] decoded = new String[34];
        String[] target = decoded;
        int i = 0;
        String encoded = "";
        int step = -1;
        while (true) {
            // Each entry is built by the same two-stage transform: toXorChars first, then
            // toDecodedString.
            String str = toDecodedString(toXorChars(encoded));
            switch (step) {
                case 0:
                    target[i] = str;
                    target = decoded;
                    i = 2;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    target[i] = str;
                    target = decoded;
                    i = 3;
                    encoded = "";
                    step = 2;
                    continue;
                case 2:
                    target[i] = str;
                    target = decoded;
                    i = 4;
                    encoded = "";
                    step = 3;
                    continue;
                case 3:
                    target[i] = str;
                    target = decoded;
                    i = 5;
                    encoded = "";
                    step = 4;
                    continue;
                case 4:
                    target[i] = str;
                    target = decoded;
                    i = 6;
                    encoded = "";
                    step = 5;
                    continue;
                case 5:
                    target[i] = str;
                    target = decoded;
                    i = 7;
                    encoded = "";
                    step = 6;
                    continue;
                case 6:
                    target[i] = str;
                    target = decoded;
                    i = 8;
                    encoded = "";
                    step = 7;
                    continue;
                case 7:
                    target[i] = str;
                    target = decoded;
                    i = 9;
                    encoded = "";
                    step = 8;
                    continue;
                case 8:
                    target[i] = str;
                    target = decoded;
                    i = 10;
                    encoded = "";
                    step = 9;
                    continue;
                case 9:
                    target[i] = str;
                    target = decoded;
                    i = 11;
                    encoded = "";
                    step = 10;
                    continue;
                case 10:
                    target[i] = str;
                    target = decoded;
                    i = 12;
                    encoded = "";
                    step = 11;
                    continue;
                case 11:
                    target[i] = str;
                    target = decoded;
                    i = 13;
                    encoded = "";
                    step = 12;
                    continue;
                case 12:
                    target[i] = str;
                    target = decoded;
                    i = 14;
                    encoded = "";
                    step = 13;
                    continue;
                case 13:
                    target[i] = str;
                    target = decoded;
                    i = 15;
                    encoded = "";
                    step = 14;
                    continue;
                case 14:
                    target[i] = str;
                    target = decoded;
                    i = 16;
                    encoded = "";
                    step = 15;
                    continue;
                case 15:
                    target[i] = str;
                    target = decoded;
                    i = 17;
                    encoded = "";
                    step = 16;
                    continue;
                case 16:
                    target[i] = str;
                    target = decoded;
                    i = 18;
                    encoded = "";
                    step = 17;
                    continue;
                case 17:
                    target[i] = str;
                    target = decoded;
                    i = 19;
                    encoded = "";
                    step = 18;
                    continue;
                case 18:
                    target[i] = str;
                    target = decoded;
                    i = 20;
                    encoded = "";
                    step = 19;
                    continue;
                case 19:
                    target[i] = str;
                    target = decoded;
                    i = 21;
                    encoded = "";
                    step = 20;
                    continue;
                case 20:
                    target[i] = str;
                    target = decoded;
                    i = 22;
                    encoded = "";
                    step = 21;
                    continue;
                case 21:
                    target[i] = str;
                    target = decoded;
                    i = 23;
                    encoded = "";
                    step = 22;
                    continue;
                case 22:
                    target[i] = str;
                    target = decoded;
                    i = 24;
                    encoded = "";
                    step = 23;
                    continue;
                case 23:
                    target[i] = str;
                    target = decoded;
                    i = 25;
                    encoded = "";
                    step = 24;
                    continue;
                case 24:
                    target[i] = str;
                    target = decoded;
                    i = 26;
                    encoded = "";
                    step = 25;
                    continue;
                case 25:
                    target[i] = str;
                    target = decoded;
                    i = 27;
                    encoded = "";
                    step = 26;
                    continue;
                case 26:
                    target[i] = str;
                    target = decoded;
                    i = 28;
                    encoded = "";
                    step = 27;
                    continue;
                case 27:
                    target[i] = str;
                    target = decoded;
                    i = 29;
                    encoded = "";
                    step = 28;
                    continue;
                case 28:
                    target[i] = str;
                    target = decoded;
                    i = 30;
                    encoded = "";
                    step = 29;
                    continue;
                case 29:
                    target[i] = str;
                    target = decoded;
                    i = 31;
                    encoded = "";
                    step = 30;
                    continue;
                case 30:
                    target[i] = str;
                    target = decoded;
                    i = 32;
                    encoded = "";
                    step = 31;
                    continue;
                case 31:
                    target[i] = str;
                    target = decoded;
                    i = 33;
                    encoded = "";
                    step = 32;
                    continue;
                case 32:
                    // The last entry; break leaves the switch and the loop.
                    target[i] = str;
                    break;
                default:
                    target[i] = str;
                    target = decoded;
                    i = 1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            break;
        }
        // strings is set before nullInstance and debug, the other static finals.
        strings = decoded;
        nullInstance = new RecordCipher();
        // The Debug name goes through the same transform as the table entries.
        debug = Debug.getInstance(toDecodedString(toXorChars("")));
    }

    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        // Only single-character strings are masked here.
        if (chars.length == 1) {
            // Strings of any other length are returned as their characters without change.
            chars[0] ^= (char) 0x63;
        }
        return chars;
    }

    private static String toDecodedString(final char[] chars) {
        // Each character is XORed with one of five fixed values, chosen by its index modulo 5, so
        // the pattern repeats every five characters.
        for (int i = 0; i < chars.length; i++) {
            int j;
            switch (i % 5) {
                case 0:
                    j = 30;
                    break;
                case 1:
                    j = 71;
                    break;
                case 2:
                    j = 60;
                    break;
                case 3:
                    j = 45;
                    break;
                default:
                    j = 99;
                    break;
            }
            chars[i] ^= (char)j;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
