/*
 * Stand-in for the platform's memory cache, which no registry serves: only
 * the members the library calls, handing on to the JDK's
 * sun.security.util.Cache.
 */
package com.ibm.security.util;

import java.util.Map;

public final class Cache {

    public interface CacheVisitor {
        void visit(Map<Object, Object> map);
    }

    private final sun.security.util.Cache<Object, Object> cache;

    private Cache(sun.security.util.Cache<Object, Object> cache) {
        this.cache = cache;
    }

    /** A cache of softly held values; a size or timeout of 0 sets no limit. */
    public static Cache newSoftMemoryCache(int size, int timeoutSeconds) {
        return new Cache(sun.security.util.Cache.newSoftMemoryCache(size, timeoutSeconds));
    }

    public Object get(Object key) {
        return cache.get(key);
    }

    public void put(Object key, Object value) {
        cache.put(key, value);
    }

    public void remove(Object key) {
        cache.remove(key);
    }

    public void setCapacity(int size) {
        cache.setCapacity(size);
    }

    public void setTimeout(int timeoutSeconds) {
        cache.setTimeout(timeoutSeconds);
    }

    /** Hands the visitor a copy of the entries that have not expired. */
    public void accept(CacheVisitor visitor) {
        cache.accept(visitor::visit);
    }
}
