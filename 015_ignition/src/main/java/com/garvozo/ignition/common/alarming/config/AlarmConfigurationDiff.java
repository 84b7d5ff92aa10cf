/*
 * Records the changes an edit makes to an alarm configuration: added, replaced or partly changed
 * definitions keyed by name, plus a set of removed names. Lookups match case-insensitively against
 * the key, the definition's current name and a diff's original name. Adding or removing a name
 * moves it between the two records.
 */
package com.garvozo.ignition.common.alarming.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AlarmConfigurationDiff implements AlarmConfiguration {
    // contains added, overridden or altered alarms
    Map<String, AlarmDefinition> modified = new HashMap<>();
    Set<String> removed = new HashSet<>();

    @Override
    public int getCount() {
        // Counts changed and removed names together, not the definitions a merged configuration
        // would show.
        return modified.size() + removed.size();
    }

    public Set<String> getRemoved() {
        return removed;
    }

    public boolean isRemoved(String name) {
        return removed.contains(name);
    }

    // Modified means that there is a definition for the name that is either a full definition
    // or an AlarmDefinitionDiff that has changes
    public boolean isModified(String name) {
        Map.Entry<String, AlarmDefinition> e = find(name);
        AlarmDefinition def = e == null ? null : e.getValue();

        // An empty AlarmDefinitionDiff, such as one created by get, does not count as a
        // modification.
        return def != null && (!(def instanceof AlarmDefinitionDiff) || ((AlarmDefinitionDiff) def).hasChanges());
    }

    @Override
    public List<AlarmDefinition> getDefinitions() {
        return new ArrayList<>(modified.values());
    }

    @Override
    public boolean isOverridden(AlarmDefinition definition) {
        // This layer holds only changes, so it reports no override or inheritance of its own.
        return false;
    }

    @Override
    public boolean isInherited(AlarmDefinition definition) {
        return false;
    }

    @Override
    public void remove(String name) {
        removed.add(name);
        // no longer modified
        Map.Entry<String, AlarmDefinition> e = find(name);
        // The entry is found case-insensitively, so removing "high" also drops an entry keyed
        // "High". The removed set itself stores the exact name given.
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
        // A name with no entry gets an empty AlarmDefinitionDiff stored under it. As a result, get
        // returns null only for removed names, and contains is true for a non-blank name
        // afterwards.
        if (e == null) {
            // update key as well as we can
            ret = new AlarmDefinitionDiff(name);
            modified.put(name, ret);
        } else {
            ret = e.getValue();
        }

        return ret;
    }

    @Override
    public boolean contains(String name) {
        return find(name) != null;
    }

    protected Map.Entry<String, AlarmDefinition> find(String name) {
        // Blank names never match. Otherwise a linear scan of modified returns the first entry
        // that matches case-insensitively.
        if (StringUtils.isBlank(name)) {
            return null;
        }

        for (Map.Entry<String, AlarmDefinition> e : modified.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey())
                || name.equalsIgnoreCase(e.getValue().getName())
                || e.getValue() instanceof AlarmDefinitionDiff
                && name.equalsIgnoreCase(((AlarmDefinitionDiff) e.getValue()).getOriginalName())
            ) {
                return e;
            }
        }
        return null;
    }

    @Override
    public void add(AlarmDefinition definition) {
        // if we were in the deleted pile add it to the modified/added pile
        removed.remove(definition.getName());
        // Stored under the definition's exact name, so a later add with the same name replaces it.
        modified.put(definition.getName(), definition);
    }

    public boolean hasChanges() {
        if (!removed.isEmpty()) {
            return true;
        }
        // Any full definition counts as a change, while a diff counts only when it has changes of
        // its own.
        for (AlarmDefinition d : modified.values()) {
            // if there is a definition in the edit layer then there are changes to apply
            if (!(d instanceof AlarmDefinitionDiff)) {
                return true;
            } else if (((AlarmDefinitionDiff) d).hasChanges()) {
                return true;
            }
        }

        return false;
    }

    public String toString() {
        return String.format("AlarmConfigDiff[modified=%s, removed=%s]", modified, removed);
    }
}
