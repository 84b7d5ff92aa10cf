package com.garvozo.ignition.common.sqltags.history.annotations;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Filters the allowed types of annotations to query since annotations have two categories of type:
 *
 * <ul>
 *     <li>System-defined types - type ids prefixed with "system/".</li>
 *     <li>User-defined types - all other type ids.</li>
 * </ul>
 *
 * @see AnnotationType
 */
public class TypeFilter implements Serializable {

    // A reserved typeId that indicates *all* user annotation types are allowed.
    public static final String USER_TYPEID = "_usr_";

    // A reserved typeId that indicates *all* system annotation types are allowed.
    public static final String SYSTEM_TYPEID = "_sys_";

    // A special filter with no white-listing that applies to everything.
    public static final TypeFilter ALL = new TypeFilter(null);

    // Filter that allows ALL user types.
    public static final TypeFilter USER_ONLY = new TypeFilter(USER_TYPEID);

    // Filter that allows ALL system types.
    public static final TypeFilter SYSTEM_ONLY = new TypeFilter(SYSTEM_TYPEID);

    /**
     * Null means no filtering at all; an empty array is treated the same way by isAllowed.
     */
    private final String[] allowedFilters;
    /**
     * Lazily computed caches; transient, so after deserialization they start null and are
     * recomputed from allowedFilters.
     */
    private transient Boolean allowSys = null;
    private transient Boolean allowUsr = null;

    /**
     * Varargs with a single null argument, as in ALL, passes a null array rather than an array
     * holding null.
     */
    private TypeFilter(String... filters) {
        this.allowedFilters = filters;
    }

    /**
     * Create a new filter that allows the given annotation type ids.
     */
    public static TypeFilter custom(String... typeIds) {
        return new TypeFilter(typeIds);
    }

    private boolean isSystemId(String typeId) {
        // Case-sensitive prefix check, while list matching in isPresent ignores case.
        return typeId.startsWith("system/");
    }

    private boolean isPresent(String typeId) {
        // With a null list every id, including the reserved markers, counts as present.
        return allowedFilters == null ||
            Stream.of(allowedFilters).
                filter(k -> k.equalsIgnoreCase(typeId)).
                findFirst().isPresent();
    }

    /**
     * Determine if system types are allowed to be queried.
     *
     * @return {@code true} if system types are allowed.
     */
    public boolean allowSystem() {
        if (allowSys == null) {
            allowSys = isPresent(SYSTEM_TYPEID);
        }

        return allowSys;
    }

    /**
     * Determine if user-defined types are allowed to be queried.
     *
     * @return {@code true} if user types are allowed.
     */
    public boolean allowUser() {
        if (allowUsr == null) {
            allowUsr = isPresent(USER_TYPEID);
        }

        return allowUsr;
    }

    /**
     * Determines if the provided type is allowed by the filter.
     *
     * @param typeId The type identifier to check. System ("system/")-prefixed ids are allowed when the filter
     *               allows system types, other ids when it allows user types; otherwise the id must be listed.
     * @return {@code true} if the type is valid and allowed, otherwise {@code false} if invalid or restricted.
     */
    public boolean isAllowed(String typeId) {
        // Blank ids are rejected even by the allow-all filter.
        if (StringUtils.isBlank(typeId)) {
            return false;
        } else if (allowedFilters == null || allowedFilters.length == 0) {

            // we have no 'special' filters. therefore all types are fair game.
            return true;
        }

        /*
         * Check first for reserved system types.
         */
        boolean isSys = isSystemId(typeId);
        // Example: a filter of "_sys_" allows "system/x" through the marker but rejects a user id
        // "alarm" unless "alarm" is also listed.
        if (isSys && allowSystem()) {
            return true;
        } else if (!isSys && allowUser()) {
            return true;
        }

        // if we've made it here then we're whitelisting, so simply see if the desired id is in there.
        return isPresent(typeId);
    }

    /**
     * Returns the set of allowed annotation type; mainly for use by history providers to determine
     * capabilities of the filtering they can offer. Since this inherently may have null values
     * serves as a disambiguation between allow-all and allow-none scenarios.
     *
     * @return All the allowed types or explicitly {@code null} if there is no filtering requested.
     */
    public @Nullable String[] getAllowedFilters() {
        // Returns the internal array itself, not a copy, so changes by a caller alter the filter.
        return allowedFilters;
    }


    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("TypeFilter{");
        sb.append("allowedFilters=").append(allowedFilters == null ? "null" : Arrays.asList(allowedFilters).toString());
        // Shows null for a flag that has not been queried yet.
        sb.append(", allowSys=").append(allowSys);
        sb.append(", allowUsr=").append(allowUsr);
        sb.append('}');
        return sb.toString();
    }
}
