/*
 * An SSLSession built from a protocol version, session ID, peer host and port. Every certificate
 * and principal query reports an unauthenticated peer, and the cipher suite is fixed to the null
 * suite. Application values and the invalid flag are guarded by the session's own monitor. A
 * context set through setContext is where invalidate removes the session by its ID; without one,
 * invalidate only sets the flag.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * A session made from what a handshake hands it: protocol version, session
 * ID and peer. It holds no certificates.
 */
final class SessionImpl implements SSLSession {

    private final ProtocolVersion version;
    private final SessionId sessionId;
    private final String peerHost;
    private final int peerPort;
    /**
     * Set once at construction; it is also what getLastAccessedTime returns.
     */
    private final long creationTime = System.currentTimeMillis();
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Null until setContext is called, and getSessionContext returns null until then.
     */
    private SessionContextImpl context;
    private boolean invalid;

    SessionImpl(ProtocolVersion version, SessionId sessionId, String peerHost, int peerPort) {
        this.version = version;
        this.sessionId = sessionId;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
    }

    SessionId getSessionId() {
        return sessionId;
    }

    void setContext(SessionContextImpl context) {
        this.context = context;
    }

    @Override
    public byte[] getId() {
        return sessionId.copyBytes();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return context;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    /** Nothing accesses a session after its creation. */
    @Override
    public long getLastAccessedTime() {
        return creationTime;
    }

    /**
     * Marks the session invalid and removes it from its context.
     */
    @Override
    public synchronized void invalidate() {
        invalid = true;
        if (context != null) {
            // removeSession runs on each invalidate call, repeated ones included, because the flag
            // is not checked first.
            context.removeSession(sessionId);
        }
    }

    @Override
    public synchronized boolean isValid() {
        return !invalid;
    }

    @Override
    public synchronized void putValue(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public synchronized Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public synchronized void removeValue(String name) {
        values.remove(name);
    }

    @Override
    public synchronized String[] getValueNames() {
        // The array is taken under the lock, so later puts or removes do not change what the
        // caller holds.
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        throw new SSLPeerUnverifiedException("peer not authenticated");
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return null;
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        throw new SSLPeerUnverifiedException("peer not authenticated");
    }

    @Override
    public Principal getLocalPrincipal() {
        return null;
    }

    /** The session holds no cipher suite. */
    @Override
    public String getCipherSuite() {
        return "SSL_NULL_WITH_NULL_NULL";
    }

    @Override
    public String getProtocol() {
        return version.toString();
    }

    @Override
    public String getPeerHost() {
        return peerHost;
    }

    @Override
    public int getPeerPort() {
        return peerPort;
    }

    /** A record's header, its largest payload and what protection adds. */
    @Override
    public int getPacketBufferSize() {
        // 5 + 16384 + 2048 = 18437 bytes.
        return 5 + 16384 + 2048;
    }

    @Override
    public int getApplicationBufferSize() {
        // 16384 bytes is the largest record payload, the same middle term as in the packet buffer
        // size.
        return 16384;
    }
}
