package com.garvozo.ignition.common.alarming.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The in memory representation of the change set for an alarm configuration. Changed or added alarms are kept in
 * the modified map; adding an alarm replaces whatever was stored for its name. Deleted alarms are tracked by name
 * in the removed set; adding an alarm takes its name out of the removed set again.
 */
public class AlarmConfigurationDiff implements AlarmConfiguration {

	Map<String, AlarmDefinition> modified = new HashMap<>();
	Set<String> removed = new HashSet<>();

	@Override
	public int getCount() {
		// Counts both changes and removals, so a diff holding only deletions is not empty.
		return modified.size() + removed.size();
	}

	public Set<String> getRemoved() {
		return removed;
	}

	public boolean isRemoved(String name) {
		return removed.contains(name);
	}

	public boolean isModified(String name) {
		Map.Entry<String, AlarmDefinition> e = find(name);
		AlarmDefinition def = e == null ? null : e.getValue();
		return def != null && (!(def instanceof AlarmDefinitionDiff) || ((AlarmDefinitionDiff)def).hasChanges());
	}

	@Override
	public List<AlarmDefinition> getDefinitions() {
		return new ArrayList<>(modified.values());
	}

	@Override
	public boolean isOverridden(AlarmDefinition definition) {
		// Diffs have no concept of override, since they are never inherited.
		return false;
	}

	@Override
	public boolean isInherited(AlarmDefinition definition) {
		// Ditto, see comments above
		return false;
	}

	@Override
	public void remove(String name) {
		// The name is recorded as removed even when no modified entry exists, so removing a base
		// alarm is tracked.
		removed.add(name);
		Map.Entry<String, AlarmDefinition> e = find(name);
		if (e != null) {
			modified.remove(e.getKey());
		}
	}

	@Override
	public AlarmDefinition get(String name) {
		if (removed.contains(name)) {
			return null;
		}

		AlarmDefinition ret = null;
		Map.Entry<String, AlarmDefinition> e = find(name);
		// Asking for an unknown name creates and stores an empty diff entry; after get, contains
		// returns true for that name.
		if (e == null) {
			// An entry does not exist for this alarm! Create one and return it so we can
			// manage changes to it
			ret = new AlarmDefinitionDiff(name);
			modified.put(name, ret);
		} else {
			ret = e.getValue();
		}
		return ret;
	}

	@Override
	public boolean contains(String name) {
		return find(name)!=null;
	}

	protected Map.Entry<String, AlarmDefinition> find(String name) {
		// Blank or null names match nothing, which also keeps the equalsIgnoreCase calls below off
		// a null receiver.
		if (StringUtils.isBlank(name)) return null;
		for (Map.Entry<String, AlarmDefinition> e : modified.entrySet()) {
			// Matches case-insensitively by map key, current name, or a diff's original name, so a
			// renamed entry is still found under its old name.
			if (name.equalsIgnoreCase(e.getKey()) ||
					name.equalsIgnoreCase(e.getValue().getName()) ||
					(e.getValue() instanceof AlarmDefinitionDiff && name.equalsIgnoreCase(((AlarmDefinitionDiff) e.getValue()).getOriginalName()))) {

				return e;
			}
		}
		return null;
	}

	@Override
	public void add(AlarmDefinition definition) {
		// Adding clears any earlier removal of the same name, so add after remove revives the
		// alarm.
		removed.remove(definition.getName());
		modified.put(definition.getName(), definition);
	}

	public boolean hasChanges() {
		if (removed.size() > 0) {
			return true;
		}

		for (AlarmDefinition d : modified.values()) {
			if (!(d instanceof AlarmDefinitionDiff)) {
				// A definition that is not a diff is an "added" entry, because all changes
				// are created by using Diff implementations. so return true and stop processing
				return true;
			} else if (((AlarmDefinitionDiff) d).hasChanges()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return String.format("AlarmConfigDiff[modified=%s, removed=%s]", modified.toString(), removed.toString());
	}
}
