/*
 * Maps integer codes to display names through a static registry that the constants below fill in
 * declaration order. lookup scans that registry and falls back to a fresh entry built from a
 * prefix and the code, and toString returns the name.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class NamedCode {

    final int code;
    final String name;

    /**
     * Must be initialized before the constants, since static fields initialize in textual order
     * and register adds to this list. The thirteen entries exceed the initial capacity of 9, so
     * the list grows.
     */
    static List<NamedCode> registry = new ArrayList<NamedCode>(9);

    static final NamedCode SERVER_NAME = register(0,
        decode(prepare("")));
    static final NamedCode MAX_FRAGMENT_LENGTH = register(1,
        decode(prepare("")));
    static final NamedCode CLIENT_CERTIFICATE_URL = register(2,
        decode(prepare("")));
    static final NamedCode TRUSTED_CA_KEYS = register(3,
        decode(prepare("")));
    static final NamedCode TRUNCATED_HMAC = register(4,
        decode(prepare("")));
    static final NamedCode STATUS_REQUEST = register(5,
        decode(prepare("")));

    static final NamedCode USER_MAPPING = register(6,
        decode(prepare("")));

    static final NamedCode CERT_TYPE = register(9,
        decode(prepare("")));
    static final NamedCode ELLIPTIC_CURVES = register(10,
        decode(prepare("")));

    static final NamedCode EC_POINT_FORMATS = register(11,
        decode(prepare("")));

    static final NamedCode SRP = register(12,
        decode(prepare("")));
    static final NamedCode SIGNATURE_ALGORITHMS = register(13,
        decode(prepare("")));
    static final NamedCode RENEGOTIATION_INFO = register(0xff01,
        decode(prepare("")));

    private NamedCode(int code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns the registered entry for a code, or a new unregistered one
     * named with the prefix followed by the code.
     */
    static NamedCode lookup(int code) {
        Iterator<NamedCode> it = registry.iterator();
        while (it.hasNext()) {
            NamedCode next = it.next();
            // The first match wins. Unregistered codes such as 7 or 8 produce a new entry on every
            // call, so compare such entries by code, not by reference.
            if (next.code == code) {
                return next;
            }
        }

        return new NamedCode(code,
            unknownPrefix + code);
    }

    private static NamedCode register(int code, String name) {
        NamedCode result = new NamedCode(code, name);
        registry.add(result);
        return result;
    }

    /**
     * This is initialized only after every constant above, and lookup relies on it.
     */
    private final static String unknownPrefix = decode(prepare(""));

    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character array gets the extra XOR with 0x60, and any other length is
        // returned unchanged.
        if (chars.length != 1) {
            return chars;
        }
        chars[0] ^= 0x60;
        return chars;
    }

    // XOR with a five-character rotating key
    private static String decode(char[] chars) {
        // Changes the array in place and interns the result, so equal names share one instance.
        int i = 0;
        while (i < chars.length) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 0x26;
                    break;

                case 1:
                    chars[i] ^= 0x12;
                    break;

                case 2:
                    chars[i] ^= 0x54;
                    break;

                case 3:
                    chars[i] ^= 0x72;
                    break;

                default:
                    chars[i] ^= 0x60;
                    break;
            }
            i++;
        }

        return new String(chars).intern();
    }
}
