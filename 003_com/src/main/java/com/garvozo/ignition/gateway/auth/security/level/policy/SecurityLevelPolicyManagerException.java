package com.garvozo.ignition.gateway.auth.security.level.policy;

/**
 * Security level policy manager exceptions.
 */
@SuppressWarnings("WeakerAccess")
public class SecurityLevelPolicyManagerException extends Exception {
    /**
     * Constructs a new security level policy manager exception with {@code null} as its detail message. The cause is
     * not initialized, and may subsequently be initialized by a call to {@link #initCause}.
     */
    public SecurityLevelPolicyManagerException() {
    }

    /**
     * Constructs a new security level policy manager exception with the specified detail message. The cause is not
     * initialized, and may subsequently be initialized by a call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for later retrieval by the {@link
     *                #getMessage()} method.
     */
    public SecurityLevelPolicyManagerException(String message) {
        // The message may be null.
        super(message);
    }

    /**
     * Constructs a new security level policy manager exception with the specified detail message and cause.
     *
     * @param message the detail message (which is saved for later retrieval by the {@link #getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the {@link #getCause()} method). (A {@code null}
     *                value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public SecurityLevelPolicyManagerException(String message, Throwable cause) {
        // Both the message and the cause may be null.
        super(message, cause);
    }

    /**
     * Constructs a new security level policy manager exception with the specified cause and a detail message of {@code
     * (cause==null ? null : cause.toString())} (which typically contains the class and detail message of {@code cause}.
     *
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method). (A {@code null}
     *              value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public SecurityLevelPolicyManagerException(Throwable cause) {
        // A null cause gives a null detail message.
        super(cause);
    }

    /**
     * Constructs a new security level policy manager exception with the specified detail message, cause, suppression
     * enabled or disabled, and writable stack trace enabled or disabled.
     *
     * @param message            the detail message.
     * @param cause              the cause. (A {@code null} value is permitted, and indicates that the cause is
     *                           nonexistent or unknown.)
     * @param enableSuppression  whether or not suppression is enabled or disabled
     * @param writableStackTrace whether or not the stack trace should be writable
     */
    protected SecurityLevelPolicyManagerException(
        String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        // For subclasses that need to turn off suppression or stack trace capture, for example to
        // make cheap, reusable instances.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
