// Stands in for com.garvozo.metro.api.security.SecurityContextThreadLocal of the gateway network library.
package com.garvozo.metro.api.security;

/**
 * The security context of the call that the current thread is serving; null outside such a call.
 */
public final class SecurityContextThreadLocal extends ThreadLocal<SecurityContext> {
    private static final SecurityContextThreadLocal INSTANCE = new SecurityContextThreadLocal();

    private SecurityContextThreadLocal() {
    }

    public static SecurityContextThreadLocal instance() {
        return INSTANCE;
    }
}
