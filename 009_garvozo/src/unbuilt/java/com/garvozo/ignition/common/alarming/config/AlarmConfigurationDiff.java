/*
 * Records edits against an alarm configuration as a map of changed or added definitions plus a set
 * of removed names. An entry is either an AlarmDefinitionDiff edit record or a complete definition
 * that replaces the original. Lookups go through find, which matches without regard to case on the
 * map key, the entry's current name or, for edit records, the original name, so a renamed entry
 * stays reachable by either name. get creates an empty edit record on first access.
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
    /**
     * Each entry is keyed by the name given when it was created or added, which can differ from
     * its current name after a rename.
     */
    Map<String,AlarmDefinition> modified = new HashMap<String,AlarmDefinition>();
    /**
     * Removed names are matched exactly, with case, unlike the lookups done by find.
     */
    Set<String> removed = new HashSet<String>();

    public Set<String> getRemoved() {
        return removed;
    }

    public boolean isRemoved(String name) {
        return removed.contains(name);
    }

    public boolean isModified(String name) {
        Map.Entry<String,AlarmDefinition> e = find(name);
        AlarmDefinition def = e == null ? null : e.getValue();
        // An empty edit record created only by get counts as unmodified. A complete replacement
        // always counts as modified.
        return def != null && (! (def instanceof AlarmDefinitionDiff) || ((AlarmDefinitionDiff)def).hasChanges());
    }

    @Override
    public List<AlarmDefinition> getDefinitions() {
        return new ArrayList<AlarmDefinition>(modified.values());
    }

    public boolean isOverridden(AlarmDefinition definition) {
        return false;
    }

    public boolean isInherited(AlarmDefinition definition) {
        // Nothing is inherited in the diff
        return false;
    }

    @Override
    public void remove(String name) {
        // The name is recorded even when there is no entry for it, which is how a definition that
        // exists only in the base gets hidden.
        removed.add(name);
        Map.Entry<String,AlarmDefinition> e = find(name);
        if (e != null) {
            modified.remove(e.getKey());
        }
    }

    @Override
    public AlarmDefinition get(String name) {
        if (removed.contains(name))
            return null;

        AlarmDefinition ret = null;
        Map.Entry<String,AlarmDefinition> e = find(name);
        if (e == null) {
            // No edit exists for this name yet, so start a new one and register it
            ret = new AlarmDefinitionDiff(name);
            modified.put(name,ret);
        } else {
            ret = e.getValue();
        }

        return ret;
    }

    @Override
    public boolean contains(String name) {
        return find(name) != null;
    }

    protected Map.Entry<String,AlarmDefinition> find(String name) {
        // Blank or null names never match, which keeps the equalsIgnoreCase calls below from
        // receiving a null receiver.
        if (StringUtils.isBlank(name))
            return null;

        for (Map.Entry<String,AlarmDefinition> e : modified.entrySet())
            if (name.equalsIgnoreCase(e.getKey()) || name.equalsIgnoreCase(e.getValue().getName()) || (e.getValue() instanceof AlarmDefinitionDiff && name.equalsIgnoreCase(((AlarmDefinitionDiff)e.getValue()).getOriginalName())))
                return e;

        return null;
    }

    @Override
    public void add(AlarmDefinition definition) {
        // Adding clears a removal recorded under exactly the same name. An existing entry stored
        // under a key that differs only in case stays in the map as well.
        removed.remove(definition.getName());
        modified.put(definition.getName(), definition);
    }

    public boolean hasChanges() {
        // There are changes if any name was removed, any complete replacement is stored, or any
        // edit record reports changes of its own.
        if (removed.size() > 0)
            return true;
        for (AlarmDefinition d : modified.values()) {
            if (! (d instanceof AlarmDefinitionDiff))
                return true;
            if (((AlarmDefinitionDiff) d).hasChanges())
                return true;
        }


        return false;
    }


}
