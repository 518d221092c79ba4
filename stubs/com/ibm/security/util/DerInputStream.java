/*
 * Stand-in for the platform's DER input stream, which no registry serves:
 * the JDK's sun.security.util.DerInputStream does the work.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerInputStream extends sun.security.util.DerInputStream {

    public DerInputStream(byte[] data) throws IOException {
        super(data);
    }
}
