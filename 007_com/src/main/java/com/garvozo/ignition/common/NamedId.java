/*
 * Pairs an optional UUID with an optional name and supports two kinds of comparison, loose and
 * strict. The factories set whichever part is not given to null. Under equals, two instances are
 * equal when either the id or the name matches, so a name-only instance can equal one that has
 * both parts.
 */
package com.garvozo.ignition.common;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class NamedId implements Serializable {

    UUID id;
    String name;

    public NamedId(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public static NamedId fromUuid(UUID id) {
        return new NamedId(id, null);
    }

    public static NamedId fromName(String name) {
        return new NamedId(null, name);
    }

    public static NamedId from(UUID id, String name) {
        return new NamedId(id, name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof NamedId)) {
            return false;
        }

        NamedId other = (NamedId) obj;
        // A matching non-null id is enough on its own and the names are never checked, so {id A,
        // "Pump"} equals {id A, "Valve"}.
        if (this.id != null && this.id.equals(other.getId())) {
            return true;
        }
        // This is reached when this id is null or the ids differ; names are compared ignoring
        // case, so "Pump" matches "PUMP".
        if (this.name != null && StringUtils.equalsIgnoreCase(this.name, other.getName())) {
            return true;
        }
        return false;

    }

    public boolean strictEquals(Object obj) {
        if (obj == null || !(obj instanceof NamedId)) {
            return false;
        }

        NamedId other = (NamedId) obj;
        // Unlike equals, both the id check and the case-insensitive name check must pass.
        return TypeUtilities.equals(this.id, other.getId()) && StringUtils.equalsIgnoreCase(this.name, other.getName());
    }

}
