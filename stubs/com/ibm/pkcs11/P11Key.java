/*
 * Stand-in for the platform's PKCS#11 key: a key held on a token, a device
 * that is not rebuilt here. Nothing in this build makes one.
 */
package com.ibm.pkcs11;

public interface P11Key {

    /** Removes the key from its token. */
    void rm();
}
