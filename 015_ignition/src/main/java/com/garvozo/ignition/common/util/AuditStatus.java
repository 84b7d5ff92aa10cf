package com.garvozo.ignition.common.util;

import java.io.Serializable;

/**
 * The outcome recorded with an audit event. Audit records store the raw integer value; an instance made from a
 * stored value prints as the outcome's name.
 */
public final class AuditStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final AuditStatus GOOD = new AuditStatus(0);
    public static final AuditStatus BAD = new AuditStatus(1);
    public static final AuditStatus BAD_INTERNAL_ERROR = new AuditStatus(2);
    public static final AuditStatus BAD_SECURITY_CHECKS_FAILED = new AuditStatus(3);

    private final int rawValue;

    /**
     * Any int is accepted. Values other than 0 to 3 still compare by value and print as unknown.
     */
    public AuditStatus(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by value, so a status rebuilt from a stored integer equals its constant; new
        // AuditStatus(1) equals BAD.
        return this == o || (o instanceof AuditStatus that && rawValue == that.rawValue);
    }

    @Override
    public int hashCode() {
        return rawValue;
    }

    @Override
    public String toString() {
        return switch (rawValue) {
            case 0 -> "Good";
            case 1 -> "Bad";
            case 2 -> "Bad_InternalError";
            case 3 -> "Bad_SecurityChecksFailed";
            // Keeps the number visible; 7 prints as "Unknown(7)".
            default -> "Unknown(" + rawValue + ")";
        };
    }
}
