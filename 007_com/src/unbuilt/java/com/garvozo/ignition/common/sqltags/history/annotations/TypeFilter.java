/*
 * Decides whether an annotation type id passes a filter built from a list of allowed ids. A null
 * list allows every non-blank id. Otherwise the markers _sys_ and _usr_ admit whole classes:
 * system ids start with "system/" and user ids are all others. Any id not admitted by a marker
 * must itself be in the list, compared without case. Marker lookups are cached lazily per
 * instance.
 */
package com.garvozo.ignition.common.sqltags.history.annotations;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility to filter annotations by type.
 */
public class TypeFilter implements Serializable {

    public static final String USER_TYPEID = "_usr_";
    public static final String SYSTEM_TYPEID = "_sys_";

    public static final TypeFilter ALL = new TypeFilter(null);
    public static final TypeFilter USER_ONLY = new TypeFilter(USER_TYPEID);
    public static final TypeFilter SYSTEM_ONLY = new TypeFilter(SYSTEM_TYPEID);

    /**
     * Null means no filtering; an empty array, as from custom() with no arguments, allows nothing.
     */
    private final String[] allowedFilters;

    /**
     * Transient, so these come back null after deserialization and are recomputed on first use.
     */
    private transient Boolean allowSys = null;
    private transient Boolean allowUsr = null;

    private TypeFilter(String... types) {
        allowedFilters = types;
    }

    public static TypeFilter custom(String... typeIds) {
        // The ids may include the _sys_ and _usr_ markers to admit whole classes.
        return new TypeFilter(typeIds);
    }

    // System type ids begin with "system/"
    private boolean isSystemId(String typeId) {
        // Case-sensitive, unlike the list lookup in isPresent.
        return typeId.startsWith("system/");
    }

    private boolean isPresent(String typeId) {
        return allowedFilters == null ||
            Stream.of(allowedFilters).filter(k -> k.equalsIgnoreCase(typeId)).findFirst().isPresent();
    }

    public boolean allowSystem() {
        if (allowSys == null) {
            allowSys = isPresent(SYSTEM_TYPEID);
        }
        return allowSys;
    }

    public boolean allowUser() {
        if (allowUsr == null) {
            allowUsr = isPresent(USER_TYPEID);
        }
        return allowUsr;
    }

    public boolean isAllowed(String typeId) {
        if (StringUtils.isBlank(typeId)) {
            return false;
        }

        if (allowedFilters == null) {
            return true;
        }

        // For example, with custom("_usr_", "system/alarm"), "note" passes through allowUser,
        // "system/alarm" falls through to the list match, and "system/other" is refused.
        boolean isSys = isSystemId(typeId);

        if (isSys && allowSystem()) {
            return true;
        }

        if (!isSys && allowUser()) {
            return true;
        }

        return isPresent(typeId);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("TypeFilter{");
        // The cached flags show null until allowSystem or allowUser has been called.
        sb.append("allowedFilters=").append(allowedFilters == null ? "null" : Arrays.asList(allowedFilters).toString());
        sb.append(", allowSys=").append(allowSys);
        sb.append(", allowUsr=").append(allowUsr);
        sb.append('}');
        return sb.toString();
    }
}
