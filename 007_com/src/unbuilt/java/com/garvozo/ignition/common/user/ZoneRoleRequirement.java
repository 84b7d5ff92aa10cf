/*
 * Holds one optional zone name and one optional role name that a caller must satisfy, and checks a
 * user's roles and zones against them. The role test runs before the zone test, and a blank
 * requirement on either side skips that test. An instance with both sides blank therefore always
 * grants access. Equality and hashing use both fields, and the nested adapter converts an instance
 * to and from a JSON object with zone and role members.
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

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ZoneRoleRequirement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Zone assumed when checkAccess is given no zones, so a requirement naming this zone still
     * passes for callers that report none.
     */
    private static final String DEFAULT_ZONE_NAME = "Default";

    private String zone;
    private String role;

    public ZoneRoleRequirement() {
    }

    public ZoneRoleRequirement(@Nullable String zone, @Nullable String role) {
        this.zone = zone;
        this.role = role;
    }

    /**
     * Both fields are null, so checkAccess on this instance returns GRANTED for any input.
     */
    public static ZoneRoleRequirement getEmptyZoneRoleRequirement() {
        return new ZoneRoleRequirement(null, null);
    }

    @Nullable
    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    @Nullable
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Returns the first failure found, so a request lacking both the role and the zone gets
     * DENIED_MISSING_ROLE. Names are compared after trimming both sides and ignoring case: a
     * required role of " Admin " matches a user role "admin". A null roles collection fails any
     * non-blank role requirement.
     */
    public PermissionResult checkAccess(@Nullable Collection<String> roles, @Nullable Collection<String> zones) {
        // The logger name ends with the runtime class's simple name, and the logger is requested
        // from a new builder on each call.
        LoggerEx log = LoggerEx.newBuilder().build("Security.SecurityZones." + getClass().getSimpleName());

        if (StringUtils.isNotBlank(role)) {
            boolean foundRole = false;
            if (roles != null) {
                for (String role : roles) {
                    if (StringUtils.equalsIgnoreCase(StringUtils.trim(this.role), StringUtils.trim(role))) {
                        foundRole = true;
                        log.tracef("Role %s matched requirement.", role);
                        break;
                    }
                }
            }
            if (!foundRole) {
                log.tracef("Access denied: role %s did not match %s", this.role, roles);
                return PermissionResult.DENIED_MISSING_ROLE;
            }
        } else {
            log.debug("Checking access: role requirement was blank.");
        }

        // A null or empty zone list is replaced with the default zone. A zone requirement of
        // "default", in any case and with any surrounding spaces, then passes, while any other
        // zone requirement is denied.
        if (zones == null || zones.isEmpty()) {
            log.trace("Adding default zone for access check.");
            zones = Collections.singletonList(DEFAULT_ZONE_NAME);
        }

        if (StringUtils.isNotBlank(zone)) {
            boolean foundZone = false;
            for (String zone : zones) {
                if (StringUtils.equalsIgnoreCase(StringUtils.trim(this.zone), StringUtils.trim(zone))) {
                    foundZone = true;
                    log.tracef("Zone %s matched requirement.", zone);
                    break;
                }
            }
            if (!foundZone) {
                log.tracef("Access denied: zone %s did not match %s", this.zone, zones);
                return PermissionResult.DENIED_OUT_OF_ZONE;
            }
        } else {
            log.debug("Checking access: zone requirement was blank.");
        }

        return PermissionResult.GRANTED;
    }

    /**
     * Compares the exact zone and role strings, so unlike checkAccess it is case-sensitive and
     * does not trim. Because getClass is compared, a subclass instance never equals a base
     * instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZoneRoleRequirement that = (ZoneRoleRequirement) o;

        if (!Objects.equals(zone, that.zone)) return false;
        return Objects.equals(role, that.role);
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes as 31 * zoneHash + roleHash, using 0 for a null field, and
        // covers the same fields that equals compares.
        int result = zone != null ? zone.hashCode() : 0;
        result = 31 * result + (role != null ? role.hashCode() : 0);
        return result;
    }

    public enum PermissionResult {
        GRANTED,
        DENIED_MISSING_ROLE,
        DENIED_OUT_OF_ZONE
    }

    public static class GsonAdapter implements JsonSerializer<ZoneRoleRequirement>, JsonDeserializer<ZoneRoleRequirement> {
        @Override
        public JsonElement serialize(ZoneRoleRequirement zoneRoleRequirement,
                                     Type type,
                                     JsonSerializationContext ctx) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("zone", zoneRoleRequirement.zone);
            jsonObject.addProperty("role", zoneRoleRequirement.role);
            return jsonObject;
        }

        @Override
        public ZoneRoleRequirement deserialize(JsonElement jsonElement,
                                               Type type,
                                               JsonDeserializationContext ctx) throws JsonParseException {

            // Null is passed as the fallback for each member; a null field makes that side of
            // checkAccess skip its test.
            String zone = JsonUtilities.readString(jsonElement, "zone", null);
            String role = JsonUtilities.readString(jsonElement, "role", null);
            return new ZoneRoleRequirement(zone, role);
        }
    }

}
