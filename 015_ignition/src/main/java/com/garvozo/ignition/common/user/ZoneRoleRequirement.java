/*
 * Holds an optional security zone name and an optional role name, and decides whether a user's
 * roles and a resource's zones satisfy both. checkAccess tests the role first, then the zone,
 * returning the first denial found. Names are compared trimmed and case-insensitively, and a blank
 * requirement part skips its check. The nested Gson adapter writes and reads the two fields as
 * "zone" and "role".
 */
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ZoneRoleRequirement implements Serializable {

    private static final long serialVersionUID = 1L;

    // The name of the default security zone.
    private static final String DEFAULT_ZONE_NAME = "Default";

    private String zone;
    private String role;

    /**
     * Leaves both fields null, which checkAccess treats as no requirement, so access is granted.
     */
    public ZoneRoleRequirement() {

    }

    public ZoneRoleRequirement(@Nullable String zone, @Nullable String role) {
        this.zone = zone;
        this.role = role;
    }

    public static ZoneRoleRequirement getEmptyZoneRoleRequirement() {
        return new ZoneRoleRequirement(null, null);
    }

    public @Nullable String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public @Nullable String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Checks this zone/role requirement against a list of roles and zones. Note that it is possible for some or all
     * of the collections to be null or empty.
     *
     * @param roles the active roles for the current user.
     * @param zones the permitted zones for the current resource.
     * @return the appropriate {@link PermissionResult}
     */
    public PermissionResult checkAccess(@Nullable Collection<String> roles, @Nullable Collection<String> zones) {
        // Builds a new logger on every call.
        LoggerEx log = LoggerEx.newBuilder().build("Security.SecurityZones." + getClass().getSimpleName());
        if (StringUtils.isNotBlank(role)) {
            boolean foundRole = false;
            // Null roles behave like an empty collection: a non-blank role requirement then fails
            // with DENIED_MISSING_ROLE.
            if (roles != null) {
                for (String r : roles) {
                    // Both sides are trimmed and compared ignoring case, so a required " Admin "
                    // matches a user role "admin".
                    if (StringUtils.equalsIgnoreCase(StringUtils.trim(role), StringUtils.trim(r))) {
                        foundRole = true;
                        log.tracef("Role %s matched requirement.", r);
                        break;
                    }
                }
            }

            if (!foundRole) {
                log.tracef("Access denied: role %s did not match %s", role, roles);
                return PermissionResult.DENIED_MISSING_ROLE;
            }
        } else {
            log.debug("Checking access: role requirement was blank.");
        }

        // If the provided zones are null or empty, then we aren't necessarily out of bounds yet. The roles matched,
        // but we still need to check to make sure that the requirement doesn't request we be in the Default zone.
        if (zones == null || zones.isEmpty()) {
            log.trace("Adding default zone for access check.");
            // For example, a requirement zone "Default" with null zones is granted, while zone
            // "Area1" with an empty list is denied as out of zone.
            zones = Collections.singletonList(DEFAULT_ZONE_NAME);
        }

        if (StringUtils.isNotBlank(zone)) {
            boolean foundZone = false;
            for (String z : zones) {
                if (StringUtils.equalsIgnoreCase(StringUtils.trim(zone), StringUtils.trim(z))) {
                    foundZone = true;
                    log.tracef("Zone %s matched requirement.", z);
                    break;
                }
            }

            if (!foundZone) {
                log.tracef("Access denied: zone %s did not match %s", zone, zones);
                return PermissionResult.DENIED_OUT_OF_ZONE;
            }
        } else {
            log.debug("Checking access: zone requirement was blank.");
        }

        // Reached when each non-blank part matched, including when both zone and role are blank.
        return PermissionResult.GRANTED;
    }

    /**
     * Unlike checkAccess, this compares exactly, so "Admin" and "admin" requirements are not
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ZoneRoleRequirement that = (ZoneRoleRequirement) o;

        if (!Objects.equals(zone, that.zone))
            return false;
        return Objects.equals(role, that.role);
    }

    /**
     * Built from the same two fields as equals, so equal requirements hash the same.
     */
    @Override
    public int hashCode() {
        int result = zone != null ? zone.hashCode() : 0;
        result = 31 * result + (role != null ? role.hashCode() : 0);
        return result;
    }

    public enum PermissionResult {
        GRANTED,
        DENIED_MISSING_ROLE,
        DENIED_OUT_OF_ZONE
    }

    /**
     * Reads the fields directly. A missing key deserializes to null through the default passed to
     * readString.
     */
    public static class GsonAdapter implements JsonSerializer<ZoneRoleRequirement>,
        JsonDeserializer<ZoneRoleRequirement> {

        @Override
        public JsonElement serialize(ZoneRoleRequirement zoneRoleRequirement, Type type, JsonSerializationContext ctx) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("zone", zoneRoleRequirement.zone);
            jsonObject.addProperty("role", zoneRoleRequirement.role);
            return jsonObject;
        }

        @Override
        public ZoneRoleRequirement deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
            String zone = JsonUtilities.readString(jsonElement, "zone", null);
            String role = JsonUtilities.readString(jsonElement, "role", null);
            return new ZoneRoleRequirement(zone, role);
        }
    }
}
