/*
 * Grants role-based access from a map of role name to a write flag. Listing a role gives it read
 * access, and listing it with true also gives write access. Both checks return true on the first
 * matching role and false for a null role collection or a null map. The no-argument constructor
 * and setAccessMap can leave the map null.
 */
package com.garvozo.ignition.common.sqltags;

import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BasicTagPermissions implements TagPermissionsModel {
    private static final long serialVersionUID = 1L;

    Map<String, Boolean> permissions;

    public BasicTagPermissions() {}

    public BasicTagPermissions(Map<String, Boolean> permissions) {
        // Keeps its own copy, so later changes to the caller's map have no effect here; a null
        // argument makes the HashMap constructor throw.
        this.permissions = new HashMap<>(permissions);
    }

    public BasicTagPermissions(TagPermissionsModel model) {
        permissions = (model.getAccessMap() == null) ? new HashMap<>() : new HashMap<>(model.getAccessMap());
    }

    /**
     * Gets the map of role,write
     *
     * @return The map of role,write
     */
    @Override
    public Map<String, Boolean> getAccessMap() {
        // Returns the stored map itself, so changes made through it change later access checks.
        return permissions;
    }

    /**
     * Sets the map of role,write
     *
     * @param map map of role,write
     */
    @Deprecated
    public void setAccessMap(Map<String, Boolean> map) {
        this.permissions = map;
    }

    @Override
    public boolean hasReadAccess(Collection<String> roles) {
        if (roles == null || permissions == null) {
            return false;
        }

        for (String role : roles) {
            // Only the presence of the key counts here; a role mapped to false still has read
            // access.
            if (permissions.containsKey(role)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasWriteAccess(Collection<String> roles) {
        if (roles == null || permissions == null) {
            return false;
        }

        for (String role : roles) {
            Boolean val = permissions.get(role);
            // A missing key, a null value or false all fail this test; only Boolean.TRUE grants
            // write.
            if (val != null && val) {
                return true;
            }
        }

        return false;
    }
}
