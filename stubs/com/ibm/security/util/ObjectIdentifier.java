/*
 * Stand-in for the platform's ASN.1 object identifier, which no registry
 * serves: it holds the JDK's sun.security.util.ObjectIdentifier.
 */
package com.ibm.security.util;

public final class ObjectIdentifier {

    private final sun.security.util.ObjectIdentifier oid;

    public ObjectIdentifier(sun.security.util.ObjectIdentifier oid) {
        this.oid = oid;
    }

    public sun.security.util.ObjectIdentifier toJdk() {
        return oid;
    }

    @Override
    public String toString() {
        return oid.toString();
    }
}
