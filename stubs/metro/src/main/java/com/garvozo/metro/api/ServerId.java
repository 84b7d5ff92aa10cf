// Stands in for com.garvozo.metro.api.ServerId of the gateway network library.
package com.garvozo.metro.api;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

/**
 * The address of a gateway on the network: its system name and its redundancy role. Its string
 * forms are "name" for a gateway without a role and "name:Role" otherwise; names compare without
 * regard to case.
 */
public final class ServerId implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Role {
        Unspecified, Master, Backup;

        /** True for the roles of a redundant pair. */
        public boolean isRedundant() {
            return this != Unspecified;
        }
    }

    public enum ActivityLevel { Undecided, Cold, Warm, Active, Inactive }

    private final String serverName;
    private final Role role;

    public ServerId(String serverName) {
        this(serverName, Role.Unspecified);
    }

    public ServerId(String serverName, Role role) {
        this.serverName = Objects.requireNonNullElse(serverName, "");
        this.role = role == null ? Role.Unspecified : role;
    }

    /**
     * Parses "name" or "name:Role" (the role in any case); text after the last colon that is no
     * role stays part of the name.
     */
    public static ServerId fromString(String text) {
        if (text == null) {
            return new ServerId("");
        }
        int colon = text.lastIndexOf(':');
        if (colon > 0) {
            String rolePart = text.substring(colon + 1);
            for (Role r : Role.values()) {
                if (r.name().equalsIgnoreCase(rolePart)) {
                    return new ServerId(text.substring(0, colon), r);
                }
            }
        }
        return new ServerId(text);
    }

    public String getServerName() {
        return serverName;
    }

    public Role getRole() {
        return role;
    }

    public String toDescriptiveString() {
        return role == Role.Unspecified ? serverName : serverName + ":" + role.name();
    }

    /**
     * The descriptive form with characters outside letters, digits, '-', '_' and '.' percent-encoded,
     * for use in paths and names.
     */
    public String toEncodedString() {
        StringBuilder sb = new StringBuilder();
        for (char c : toDescriptiveString().toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * True when this server can stand for the target: the same name and, where the target names a
     * role, the same role.
     */
    public boolean isCompatibleForTarget(ServerId target) {
        return target != null && serverName.equalsIgnoreCase(target.serverName)
            && (target.role == Role.Unspecified || target.role == role);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerId other && role == other.role && serverName.equalsIgnoreCase(other.serverName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverName.toLowerCase(Locale.ROOT), role);
    }

    @Override
    public String toString() {
        return toDescriptiveString();
    }
}
