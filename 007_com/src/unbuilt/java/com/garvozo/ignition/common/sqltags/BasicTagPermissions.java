/*
 * Decides whether a user's roles and zones grant read or write access by scanning a map whose keys
 * are role and zone pairs and whose values tell whether write is granted. Role and zone names are
 * compared case-insensitively. The first entry whose role and zone both match and that grants the
 * needed access returns OK; otherwise the result is NO_ZONE if any role matched and NO_ROLE if
 * none did.
 */
package com.garvozo.ignition.common.sqltags;

import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * A simple class for tag permissions. A role present in the map grants read access;
 * the mapped value additionally grants write access for that role.
 */
@Deprecated(since = "8.0.8")
public class BasicTagPermissions implements TagPermissionsModel {

    private static final long serialVersionUID = 1L;

    /**
     * Null after the no-argument constructor, in which case every check returns NO_ROLE.
     */
    Map<ZoneRole, Boolean> permissions;

    public BasicTagPermissions() {
    }

    public BasicTagPermissions(Map<ZoneRole, Boolean> permissions) {
        this.permissions = new HashMap<>(permissions);
    }

    public BasicTagPermissions(TagPermissionsModel m) {
        // Copies the other model's entries into a new HashMap, or starts empty when that map is
        // null.
        permissions = m.getAccessMap() == null ? new HashMap<>() : new HashMap<>(m.getAccessMap());
    }

    @Override
    public Map<ZoneRole, Boolean> getAccessMap() {
        return permissions;
    }

    @Deprecated
    public void setAccessMap(Map newMap) {
        // A null map leaves the current permissions unchanged; String keys become roles with a
        // null zone, which zoneAllowed matches everywhere.
        if (newMap != null) {
            permissions = new HashMap<>();

            for (Object k : newMap.keySet()) {
                ZoneRole zr = k instanceof ZoneRole ? (ZoneRole) k : new ZoneRole((String) k, null);
                permissions.put(zr, (Boolean) newMap.get(k));
            }
        }
    }

    @Override
    public PermissionResult hasReadAccess(Collection<String> roles, Collection<String> zones) {
        return hasAccess(roles, zones, true);
    }

    public PermissionResult hasAccess(Collection<String> roles, Collection<String> zones, boolean readOnly) {
        if (roles == null || permissions == null) {
            return PermissionResult.NO_ROLE;
        }

        if (zones == null) {
            zones = Collections.emptyList();
        }

        // Lowercasing into sets lets entries be matched case-insensitively with one lookup each.
        roles = roles.stream()
            .map(String::toLowerCase)
            .collect(Collectors.toSet());

        zones = zones.stream()
            .map(String::toLowerCase)
            .collect(Collectors.toSet());

        boolean hadRole = false; // did we find the necessary role?

        for (Map.Entry<ZoneRole, Boolean> e : permissions.entrySet()) {
            String tagRole = e.getKey().getRole();
            String tagZone = e.getKey().getZone();
            // An entry with a blank role matches every user.
            if (StringUtils.isBlank(tagRole) || roles.contains(tagRole.toLowerCase())) {
                hadRole = true;

                if (zoneAllowed(tagZone, zones)) {
                    // Read needs only a role and zone match; write also needs the entry's value to
                    // be true, so a matching entry that only grants read yields NO_ZONE on a write
                    // check.
                    if (readOnly || e.getValue()) {
                        return PermissionResult.OK;
                    }
                }
            }
        }

        return hadRole ? PermissionResult.NO_ZONE : PermissionResult.NO_ROLE;
    }

    /**
     * Example: entry zone "North" is allowed when the user's zones include "north"; a blank zone
     * or "default" matches regardless of the user's zones.
     */
    private boolean zoneAllowed(@Nullable String zone, Collection<String> currentZones) {
        // empty is always allowed
        return StringUtils.isBlank(zone) ||
            // default tag zone should be allowed everywhere
            "default".equalsIgnoreCase(zone)
            // allow any specified zones
            || currentZones.contains(zone.toLowerCase());
    }

    @Override
    public PermissionResult hasWriteAccess(Collection<String> roles, Collection<String> zones) {
        return hasAccess(roles, zones, false);
    }

}
