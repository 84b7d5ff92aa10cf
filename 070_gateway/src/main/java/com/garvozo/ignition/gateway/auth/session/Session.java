package com.garvozo.ignition.gateway.auth.session;

/**
 * A gateway session that stays usable until invalidate is called, after which isValid reports
 * false.
 */
public interface Session {
    /**
     * Returns the unique identifier for this session.
     */
    String getId();

    /**
     * Invalidate this session.
     */
    void invalidate();

    /**
     * Returns true if this session has not yet been invalidated.
     */
    boolean isValid();
}
