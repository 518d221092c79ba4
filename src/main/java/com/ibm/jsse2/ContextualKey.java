package com.ibm.jsse2;

/**
 * A key paired with the security context in which it was created.
 *
 * Instances with equal keys and equal contexts are equal.
 */
class ContextualKey {

    private Object key, context;

    private static Object defaultContext = new Object();

    /**
     * Produces the security manager's current security context object.
     * If there is no security manager, or it returns null, a shared
     * fallback object is used.
     */
    static Object currentContext() {
        SecurityManager mgr = System.getSecurityManager();
        Object context = null;
        if (mgr != null)
            context = mgr.getSecurityContext();

        if (context == null)
            context = defaultContext;

        return context;
    }

    ContextualKey(Object key) {
        this.key = key;
        this.context = currentContext();
    }

    Object getKey() { return key; }

    Object getContext() { return context; }

    @Override
    public int hashCode() { return key.hashCode() ^ context.hashCode(); }

    @Override
    public boolean equals(Object other) {
        return other instanceof ContextualKey &&
            ((ContextualKey)other).key.equals(key) &&
            ((ContextualKey)other).context.equals(context);
    }
}
