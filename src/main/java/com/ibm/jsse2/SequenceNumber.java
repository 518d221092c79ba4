/*
 * Keeps an eight-byte big-endian counter that starts at zero and is stepped by increment. The two
 * checks test whether its leading two or seven bytes are all 0xFF.
 */
package com.ibm.jsse2;

public class SequenceNumber {
    
    private byte[] counter;
    public static final int LENGTH = 8;
    public SequenceNumber() {
        counter = new byte[LENGTH];
    }

    public byte[] getCounter() {
        // Returns the live array, not a copy.
        return counter;
    }

    protected void increment() {
        // Carries from the last byte while a byte wraps to zero, so {..., 0x00, 0xFF} becomes
        // {..., 0x01, 0x00}, and all 0xFF bytes wrap to all zeros.
        for (int i = counter.length - 1; i >= 0; i--) {
            counter[i]++;
            if (counter[i] != 0)
                break;
        }
    }

    // whether the first two bytes are all ones
    protected boolean hasFfPrefix2() {
        return (counter != null &&
                counter[0] == (byte)0xFF && counter[1] == (byte)0xFF);
    }

    // whether the first seven bytes are all ones
    protected boolean hasFfPrefix7() {
        return (counter != null &&
                counter[0] == (byte)0xFF && counter[1] == (byte)0xFF &&
                counter[2] == (byte)0xFF && counter[3] == (byte)0xFF &&
                counter[4] == (byte)0xFF && counter[5] == (byte)0xFF &&
                counter[6] == (byte)0xFF);
    }
}
