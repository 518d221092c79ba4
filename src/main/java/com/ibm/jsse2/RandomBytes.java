package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * 32 bytes drawn from a random generator.
 */
final class RandomBytes {

    final byte[] bytes = new byte[32];

    RandomBytes(SecureRandom generator) {
        generator.nextBytes(bytes);
    }
}
