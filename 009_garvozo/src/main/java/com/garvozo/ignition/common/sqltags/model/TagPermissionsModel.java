package com.garvozo.ignition.common.sqltags.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Tag permission model interface.
 *
 * A permission model stores the roles, each optionally limited to a security zone, that have access
 * rights to an object, and whether each of them may also write.
 * Its two methods hasReadAccess and hasWriteAccess determine, given the roles and zones of a caller,
 * whether the object can be read or written.
 */
public interface TagPermissionsModel extends Serializable {

    /**
     * The outcome of an access check: granted, or refused because no entry names one of the
     * caller's roles, or because the entries that do were limited to other zones (or, for a write,
     * did not grant write access).
     */
    enum PermissionResult {
        OK,
        NO_ROLE,
        NO_ZONE
    }

    /**
     * Determines whether the given roles, in the given security zones, can read the tagpath associated with this
     * permission model.
     *
     * @param roles the caller's roles.
     * @param zones the security zones the caller is in.
     * @return OK if one of the roles passed in can read
     */
    PermissionResult hasReadAccess(Collection<String> roles, Collection<String> zones);

    /**
     * Determines whether the given roles, in the given security zones, can write to the tagpath associated with
     * this permission model.
     *
     * @param roles the caller's roles.
     * @param zones the security zones the caller is in.
     * @return OK if one of the roles passed in can write
     */
    PermissionResult hasWriteAccess(Collection<String> roles, Collection<String> zones);

    /**
     * Determines whether any role in the list of given roles can read the tagpath associated with this permission
     * model, outside of any security zone.
     *
     * @param roles a list of roles to check against the actual permissions.
     * @return true IFF one of the roles passed in can read
     */
    default boolean hasReadAccess(Collection<String> roles) {
        return hasReadAccess(roles, Collections.emptyList()) == PermissionResult.OK;
    }

    /**
     * Determines whether any role in the list of given roles can write to the tagpath associated with this
     * permission model, outside of any security zone.
     *
     * @param roles a list of roles to check against the actual permissions.
     * @return true IFF one of the roles passed in can write
     */
    default boolean hasWriteAccess(Collection<String> roles) {
        return hasWriteAccess(roles, Collections.emptyList()) == PermissionResult.OK;
    }

    /**
     * Gets the permissions as a map from zone and role to a flag telling whether writing is allowed.
     *
     * @return returns the permissions on the tag in map form.
     */
    Map<ZoneRole, Boolean> getAccessMap();

    /**
     * A role, optionally limited to a security zone; a blank zone applies in every zone. Roles and
     * zones are compared without regard to case, and a blank zone equals no zone.
     */
    class ZoneRole implements Serializable {
        private static final long serialVersionUID = 1L;

        private String role;
        private String zone;

        public ZoneRole() {
        }

        public ZoneRole(String role, String zone) {
            this.role = role;
            this.zone = zone;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public String getZone() {
            return zone;
        }

        public void setZone(String zone) {
            this.zone = zone;
        }

        private static String key(String s) {
            return StringUtils.isBlank(s) ? null : s.toLowerCase(Locale.ROOT);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ZoneRole other)) {
                return false;
            }
            return Objects.equals(key(role), key(other.role)) && Objects.equals(key(zone), key(other.zone));
        }

        @Override
        public int hashCode() {
            return Objects.hash(key(role), key(zone));
        }

        @Override
        public String toString() {
            return StringUtils.isBlank(zone) ? String.valueOf(role) : role + "@" + zone;
        }
    }
}
