package com.garvozo.ignition.common.sqltags;

import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * A simple implementation of the {@link TagPermissionsModel}. Contains a map of {@link TagPermissionsModel.ZoneRole}s
 * and whether they grant write access. Does not actually set read access, just compares another array of roles and
 * zones for a match.
 */
@Deprecated(since = "8.0.8")
public class BasicTagPermissions implements TagPermissionsModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Maps each zone/role pair to whether it also grants write. Any entry that matches a caller
	 * grants read.
	 */
	Map<TagPermissionsModel.ZoneRole, Boolean> permissions;

	public BasicTagPermissions() {}

	public BasicTagPermissions(Map<TagPermissionsModel.ZoneRole, Boolean> permissions) {
		// The given map is copied, so later changes to it don't affect this object.
		this.permissions = new HashMap<>(permissions);
	}
	
	public BasicTagPermissions(TagPermissionsModel model) {
		this.permissions = model.getAccessMap() == null ? new HashMap<>() : new HashMap<>(model.getAccessMap());
	}

	@Override
	public Map<TagPermissionsModel.ZoneRole, Boolean> getAccessMap() {
		// Returns the internal map itself, not a copy, so edits change later access checks.
		return permissions;
	}

	/**
	 * @deprecated replaced by ZoneRole objects.
	 * @param map a map whose keys are either ZoneRoles or role names (treated as a ZoneRole without a zone)
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public void setAccessMap(Map map) {
		// A null map leaves the current permissions unchanged. Keys that are neither ZoneRole nor
		// String throw ClassCastException.
		if (map != null) {
			permissions = new HashMap<>();
			for (Object k : map.keySet()) {
				TagPermissionsModel.ZoneRole zr = k instanceof TagPermissionsModel.ZoneRole ? (TagPermissionsModel.ZoneRole) k
						: new ZoneRole((String)k, null);
				permissions.put(zr, (Boolean)map.get(k));
			}
		}
	}

	/**
	 * Test the roles and zones against the permissions map. Note that this doesn't actually set the read accessMap,
	 * just compares another array of roles and zones for a match.
	 *
	 * @param roles  the roles that grants read access
	 * @param zones  the zones
	 * @return       OK if found a match, NO_ROLE if we did not find a role match, NO_ZONE if we found a role that matched
	 * 				 but not a match on zone.
	 */
	@Override
	public PermissionResult hasReadAccess(Collection<String> roles, Collection<String> zones) {
		return hasAccess(roles, zones, true);
	}

	public PermissionResult hasAccess(Collection<String> roles, Collection<String> zones, boolean readOnly) {
		// Null roles, or a map never set after the no-arg constructor, deny with NO_ROLE.
		if (roles == null || permissions == null)   // roles cannot be null!
			return PermissionResult.NO_ROLE;

		if (zones == null)
			zones = Collections.emptyList();

		// now copy roles and zones as lower-cased, so we can compare without fussing with case
		roles = roles.stream().map(String::toLowerCase).collect(Collectors.toSet());
		// Both sides are lower-cased, so "Operator" and "operator" match.
		zones = zones.stream().map(String::toLowerCase).collect(Collectors.toSet());

		boolean hadRole = false;   // keeps track on whether we found a matching role to give a better error if not granted

		// Example: entry (role "Operator", blank zone, write false) with roles ["operator"]. Read
		// returns OK. Write returns NO_ZONE, because a role matched but no entry granted write.
		for (Map.Entry<ZoneRole, Boolean> e : permissions.entrySet()) {
			String tagRole = e.getKey().getRole();
			String tagZone = e.getKey().getZone();

			// A blank role on an entry matches every caller.
			if (!StringUtils.isBlank(tagRole) && !roles.contains(tagRole.toLowerCase()))   // if role is specified, then it must be found in list of roles, else not a match
				continue;

			hadRole = true;  // found a role!

			if (zoneAllowed(tagZone, zones))  // zone is either "default", blank, or found in list of zones
				if (readOnly || e.getValue())  // second condition - we aren't checking write permission OR if we are, we only allow if write permission true
					return PermissionResult.OK;  // if we meet zone requirements AND are checking read or have write permissions, then we have access!
		}

		// NO_ZONE means some entry's role matched but none passed both the zone and the write
		// checks.
		return hadRole ? PermissionResult.NO_ZONE : PermissionResult.NO_ROLE;
	}

	private boolean zoneAllowed(@Nullable String zone, Collection<String> currentZones) {
		return StringUtils.isBlank(zone)  // if zone blank, then it will match all zones
				|| "default".equalsIgnoreCase(zone)   // zone name of "default" matches any zone
				|| currentZones.contains(zone.toLowerCase());  // if zone is specified, then it must be found in list of zones, else not a match
	}
	
	/**
	 * Test the roles and zones against the permissions map, requiring an entry that grants write access.
	 */
	@Override
	public PermissionResult hasWriteAccess(Collection<String> roles, Collection<String> zones) {
		return hasAccess(roles, zones, false);
	}
}
