/*
 * Checks the session cache of SessionContextImpl: sessions are put in, then found by their id
 * bytes or by host and port, and they leave the cache when invalidated, evicted by the size limit
 * or expired by the timeout. Each test builds its own context, so no cache state passes between
 * tests. SessionId is also checked for its length by role and for equality by content.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

class SessionContextImplTest {

    /**
     * One generator serves every session id made by these tests.
     */
    static final SecureRandom RANDOM = new SecureRandom();

    static SessionImpl session(String host, int port) {
        // With true, SessionId makes the 32-byte id a server hands out, so every session here has
        // a fresh, distinct id.
        return new SessionImpl(ProtocolVersion.TLS12, new SessionId(true, RANDOM), host, port);
    }

    @Test
    void sessionsAreFoundByIdAndByHost() {
        SessionContextImpl context = new SessionContextImpl();
        SessionImpl session = session("Host.example", 443);
        context.putSession(session);
        assertSame(session, context.getSession(session.getId()));
        assertSame(session, context.getSessionById(session.getId()));
        // The host lookup ignores case but still needs the exact port.
        assertSame(session, context.getSessionByHost("host.EXAMPLE", 443));
        assertSame(context, session.getSessionContext());
        assertNull(context.getSessionByHost("host.example", 444));
        // A null host with port -1 gives a miss rather than an exception.
        assertNull(context.getSessionByHost(null, -1));
        List<byte[]> ids = Collections.list(context.getIds());
        assertEquals(1, ids.size());
        assertArrayEquals(session.getId(), ids.get(0));
        assertThrows(NullPointerException.class, () -> context.getSession(null));

        // Host "a1" on port 23 and host "a" on port 123 both run together as "a123". The host key
        // must keep host and port apart, so the lookup below misses.
        context.putSession(session("a1", 23));
        assertNull(context.getSessionByHost("a", 123));
    }

    @Test
    void invalidatedSessionIsRemoved() {
        SessionContextImpl context = new SessionContextImpl();
        SessionImpl session = session("host", 443);
        context.putSession(session);
        // Invalidating the session is enough to take it out of both lookups, with no call on the
        // context.
        session.invalidate();
        assertFalse(session.isValid());
        assertNull(context.getSession(session.getId()));
        assertNull(context.getSessionByHost("host", 443));
    }

    @Test
    void settingsLimitTheCache() throws Exception {
        SessionContextImpl context = new SessionContextImpl();
        assertThrows(IllegalArgumentException.class, () -> context.setSessionTimeout(-1));
        assertThrows(IllegalArgumentException.class, () -> context.setSessionCacheSize(-1));
        // With room for one session, putting the second evicts the first.
        context.setSessionCacheSize(1);
        assertEquals(1, context.getSessionCacheSize());
        SessionImpl first = session("first", 1);
        context.putSession(first);
        context.putSession(session("second", 2));
        assertNull(context.getSession(first.getId()));

        SessionImpl old = session("old", 3);
        // Waits over a second so that the session made above is older than the one-second timeout
        // set below.
        Thread.sleep(1100);
        // A timeout of 0 sets no limit, so the aged session is still cached.
        context.setSessionTimeout(0);
        context.putSession(old);
        assertSame(old, context.getSession(old.getId()));
        // Once the limit is one second, the aged session counts as expired. The context then lists
        // no ids and the session itself is invalid.
        context.setSessionTimeout(1);
        context.putSession(old);
        assertFalse(context.getIds().hasMoreElements());
        assertFalse(old.isValid());
        assertNull(context.getSession(old.getId()));
    }

    @Test
    void sessionIdsAreComparedByBytes() throws Exception {
        SessionId server = new SessionId(true, RANDOM);
        assertEquals(32, server.length());
        assertNotEquals(server, new SessionId(true, RANDOM));
        assertEquals(0, new SessionId(false, RANDOM).length());
        // Ids compare by their bytes, so a copy equals the original and hashes the same.
        SessionId copy = new SessionId(server.copyBytes());
        assertEquals(server, copy);
        assertEquals(server.hashCode(), copy.hashCode());
        server.checkLength(ProtocolVersion.TLS12);
        // A 33-byte id is longer than TLS 1.2 allows, so checkLength refuses it.
        assertThrows(SSLProtocolException.class, () -> new SessionId(new byte[33]).checkLength(ProtocolVersion.TLS12));
    }
}
