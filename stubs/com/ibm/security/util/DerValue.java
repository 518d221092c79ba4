/*
 * Stand-in for the platform's DER value, which no registry serves: the
 * JDK's sun.security.util.DerValue does the work.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue extends sun.security.util.DerValue {

    public DerValue(byte[] encoding) throws IOException {
        super(encoding);
    }
}
