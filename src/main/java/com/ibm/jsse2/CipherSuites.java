package com.ibm.jsse2;

/**
 * The bulk ciphers that records are protected with.
 */
final class CipherSuites {

    private CipherSuites() {
    }

    static final CipherSuite NULL_CIPHER = new CipherSuite("NULL", null, 0, false);

    /** Stream cipher, 128-bit key. */
    static final CipherSuite RC4_128 = new CipherSuite("RC4_128", "RC4", 0, false);

    /** Block cipher, 128-bit key. */
    static final CipherSuite AES_128_CBC = new CipherSuite("AES_128_CBC", "AES/CBC/NoPadding", 16, false);

    /** AEAD cipher, 128-bit key, 4-byte implicit IV. */
    static final CipherSuite AES_128_GCM = new CipherSuite("AES_128_GCM", "AES/GCM/NoPadding", 4, true);

    static final class CipherSuite {
        private final String name;
        final String transformation;
        final int ivSize;
        final boolean aead;
        /** Whether the JCA can supply the transformation. */
        final boolean allowed;

        CipherSuite(String name, String transformation, int ivSize, boolean aead) {
            this.name = name;
            this.transformation = transformation;
            this.ivSize = ivSize;
            this.aead = aead;
            this.allowed = transformation == null || isAvailable(transformation);
        }

        private static boolean isAvailable(String transformation) {
            try {
                CryptoProvider.getCipher(transformation);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
