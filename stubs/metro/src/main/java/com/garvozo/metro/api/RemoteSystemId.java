// Stands in for com.garvozo.metro.api.RemoteSystemId of the gateway network library.
package com.garvozo.metro.api;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a connection to another gateway: the remote system's name and the connection's own
 * id. Its string form is "systemName|id"; a string without '|' is a legacy id, which is a network
 * address.
 */
public class RemoteSystemId implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String id;
    private final String systemName;

    public RemoteSystemId(String systemName, String id) {
        this.systemName = Objects.requireNonNullElse(systemName, "");
        this.id = Objects.requireNonNullElse(id, "");
    }

    public static RemoteSystemId parse(String text) {
        if (text == null) {
            return new RemoteSystemIdLegacy("");
        }
        int bar = text.indexOf('|');
        if (bar < 0) {
            return new RemoteSystemIdLegacy(text);
        }
        return new RemoteSystemId(text.substring(0, bar), text.substring(bar + 1));
    }

    /**
     * The id of a connection with the given internal id and remote system name; a legacy id when
     * there is no name.
     */
    public static RemoteSystemId parse(String id, String systemName) {
        if (systemName == null || systemName.isEmpty()) {
            return new RemoteSystemIdLegacy(id);
        }
        return new RemoteSystemId(systemName, id);
    }

    public String getSystemName() {
        return systemName;
    }

    /**
     * A name for the configuration resource of this connection: the string form with characters
     * that are not letters, digits, '-', '_' or '.' replaced by '_'.
     */
    public String toResourceName() {
        return toString().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteSystemId other && o.getClass() == getClass()
            && id.equals(other.id) && systemName.equals(other.systemName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), id, systemName);
    }

    @Override
    public String toString() {
        return systemName + "|" + id;
    }
}
