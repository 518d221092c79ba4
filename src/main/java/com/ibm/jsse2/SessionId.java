package com.ibm.jsse2;

import java.security.SecureRandom;

import javax.net.ssl.SSLProtocolException;

/**
 * Session ID class.
 *
 */
final class SessionId
{

    private byte[]          bytes;

    /**
     * Constructs a new session ID.
     *
     * @param isServer whether random bytes are generated; otherwise the ID is empty
     * @param generator from which to construct a new session ID
     */
    SessionId(boolean isServer, SecureRandom generator)
    {
        if (isServer)
            bytes = new RandomBytes(generator).bytes;
        else
            bytes = new byte[0];
    }

    /**
     * Constructs a session ID from the byte array.
     *
     */
    SessionId(byte buffer[])
    {
        bytes = buffer;
    }

    /**
     * Returns the length of the session ID, in bytes
     */
    int length()
    {
        return bytes.length;
    }

    /**
     * Returns a clone of the bytes in this session ID.
     */
    byte[] copyBytes()
    {
        return bytes.clone();
    }

    /**
     * Prints the session ID in decimal format
     */
    @Override
    public String toString()
    {
        int         i;
        StringBuffer    retval;

        retval = new StringBuffer(10 + (2 * bytes.length));
        retval.append("");
        for (i = 0; i < bytes.length; i++) {
            /* print unsigned values, please */
            retval.append(0xff & bytes[i]);
            if (i != (bytes.length - 1))
                retval.append(strings[2]);
        }
        retval.append("");
        return retval.toString();
    }

    /**
     * Returns a hash code value for the session id.
     */
    @Override
    public int hashCode()
    {
        int retval = 0;

        for (int i = 0; i < bytes.length; i++)
            retval += bytes[i];
        return retval;
    }

    /**
     * Returns true if the obj held the same ID value
     */
    @Override
    public boolean equals(Object obj)
    {
        /* if it's not a session ID, not equal */
        if ((obj instanceof SessionId) == false)
            return false;

        /* okay, compare the bytes */
        byte otherBytes [] = ((SessionId) obj).copyBytes();

        if (otherBytes.length != bytes.length)
            return false;
        for (int i = 0; i < bytes.length; i++) {
            if (otherBytes [i] != bytes [i])
                return false;
        }
        return true;
    }


    /** Maximum number of bytes in a session ID */
    static int maxLength = 32;

    /** Fails when the ID is longer than maxLength. */
    void checkLength(ProtocolVersion version)
            throws SSLProtocolException {
        if (bytes.length > maxLength) {
            throw new SSLProtocolException(strings[1] + bytes.length + strings[0]);
        }
    }
private final static String[] strings;
    static {
        String[] table = new String[3];
        int counter = 0;
        int xor = -1;
        String prepared = "";

        while(true) {
            char[] chars = prepared.toCharArray();
            int i = 0;
            while (i < chars.length) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 0x69);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 0x22);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 0x1e);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 0x44);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 0x72);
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
