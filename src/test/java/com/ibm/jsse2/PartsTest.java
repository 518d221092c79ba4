/*
 * Unit tests of small parts. They cover lookup of extension codes, a key manager wrapper that
 * forwards to a JDK key manager, equality of ContextualKey, and the 8-byte sequence counter with
 * its carry and FF-prefix checks.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jsse2.util.TestCerts;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;

class PartsTest {

    @Test
    void extensionNamesAreLookedUpByCode() {
        assertSame(NamedCode.SERVER_NAME, NamedCode.lookup(0));
        assertSame(NamedCode.RENEGOTIATION_INFO, NamedCode.lookup(0xff01));
        // An unregistered code gets a fresh object on each lookup, and that object is never added
        // to the registry.
        NamedCode unknown = NamedCode.lookup(99);
        assertEquals(99, unknown.code);
        assertFalse(NamedCode.registry.contains(unknown));
        assertNotSame(unknown, NamedCode.lookup(99));
    }

    @Test
    void keyManagerDelegateAnswersFromTheWrappedManager() throws Exception {
        TestCerts keys = new TestCerts("CN=server");
        X509Certificate cert = keys.selfSigned();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) initializes an empty store that is then filled in memory.
        store.load(null, null);
        store.setKeyEntry("server", keys.keys.getPrivate(), "pw".toCharArray(), new X509Certificate[] { cert });
        // A SunX509 factory over a store with one entry, so each alias query, server or client,
        // has only "server" to answer.
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(store, "pw".toCharArray());
        KeyManagerDelegate delegate = new KeyManagerDelegate((X509KeyManager) factory.getKeyManagers()[0]);

        assertEquals("server", delegate.chooseServerAlias("EC", null, null));
        assertEquals("server", delegate.chooseClientAlias(new String[] { "EC" }, null, null));
        assertArrayEquals(new String[] { "server" }, delegate.getServerAliases("EC", null));
        assertArrayEquals(new String[] { "server" }, delegate.getClientAliases("EC", null));
        assertArrayEquals(new X509Certificate[] { cert }, delegate.getCertificateChain("server"));
        assertEquals(keys.keys.getPrivate(), delegate.getPrivateKey("server"));
    }

    @Test
    void contextualKeysAreEqualForEqualKeysInOneContext() {
        ContextualKey key = new ContextualKey("key");
        // new String gives a distinct but equal object, so the keys must compare by string
        // equality, not by identity.
        assertEquals(key, new ContextualKey(new String("key")));
        assertEquals(key.hashCode(), new ContextualKey(new String("key")).hashCode());
        assertNotEquals(key, new ContextualKey("other"));
        // A bare String is not equal to the key that wraps the same text.
        assertNotEquals(key, "key");
    }

    @Test
    void sequenceNumberCountsWithCarry() {
        SequenceNumber number = new SequenceNumber();
        number.increment();
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 }, number.getCounter());
        // The checks that follow depend on getCounter returning the live array. Setting bytes 6
        // and 7 to FF makes the counter 00…00 FF FF, and one increment carries it to 00…01 00 00.
        byte[] counter = number.getCounter();
        counter[7] = (byte) 0xFF;
        counter[6] = (byte) 0xFF;
        number.increment();
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 1, 0, 0 }, number.getCounter());
        // Before the fill the counter is 00 00 00 00 00 01 00 00, so it has no FF prefix.
        assertFalse(number.hasFfPrefix2());
        // Bytes 0 to 6 become FF while byte 7 stays 00, so both prefix checks hold. Clearing byte
        // 6 then breaks only the 7-byte prefix.
        java.util.Arrays.fill(counter, 0, 7, (byte) 0xFF);
        assertTrue(number.hasFfPrefix2());
        assertTrue(number.hasFfPrefix7());
        counter[6] = 0;
        assertFalse(number.hasFfPrefix7());
    }
}
