/*
 * Checked exception declared by policy adapters when building a policy from configuration; each
 * constructor passes its arguments straight to the matching Exception constructor.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy;

public class DerivedSecurityLevelPolicyAdapterException extends Exception {
    public DerivedSecurityLevelPolicyAdapterException() {
    }

    public DerivedSecurityLevelPolicyAdapterException(String message) {
        super(message);
    }

    public DerivedSecurityLevelPolicyAdapterException(String message, Throwable cause) {
        super(message, cause);
    }

    public DerivedSecurityLevelPolicyAdapterException(Throwable cause) {
        super(cause);
    }

    /**
     * Lets subclasses turn off suppressed exceptions or stack trace capture.
     */
    protected DerivedSecurityLevelPolicyAdapterException(
            String message,
            Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
