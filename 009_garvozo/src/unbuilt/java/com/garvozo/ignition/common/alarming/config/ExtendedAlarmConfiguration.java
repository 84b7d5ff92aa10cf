package com.garvozo.ignition.common.alarming.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An AlarmConfiguration that inherits a set of alarm definitions from a parent configuration.  Local definitions
 * override inherited definitions of the same name; all changes are made to the local configuration.
 */
public class ExtendedAlarmConfiguration implements AlarmConfiguration {

    private AlarmConfiguration parent;
    private AlarmConfiguration local;

    /**
     * All updates are made to the "local" config.
     * @param local the local configuration to which changes will be applied.
     * @param parent a base configuration included in the returned results.
     */
    public ExtendedAlarmConfiguration(AlarmConfiguration local, AlarmConfiguration parent) {
        // Nulls are replaced with empty configurations, so neither field is null after
        // construction.
        this.parent = (parent == null ? new BasicAlarmConfiguration() : parent);
        this.local = (local == null ? new BasicAlarmConfiguration() : local);
    }

    public AlarmConfiguration getLocal() {
        return local;
    }

    @Override
    public List<AlarmDefinition> getDefinitions() {
        // Keyed by exact name; the later puts for local definitions replace parent ones, so the
        // order of these two loops sets the override. The result order is not fixed.
        Map<String, AlarmDefinition> defs = new HashMap<>();
        if (parent != null) {
            for (AlarmDefinition d : parent.getDefinitions()) {
                defs.put(d.getName(), d);
            }
        }

        // local overrides any inherited configuration
        for (AlarmDefinition d : local.getDefinitions()) {
            defs.put(d.getName(), d);
        }

        return new ArrayList<>(defs.values());
    }

    @Override
    public AlarmDefinition get(String name) {
        // Local is checked first so an overriding definition hides the inherited one.
        if (local.contains(name)) {
            return local.get(name);
        }

        return (parent == null ? null : parent.get(name));
    }

    @Override
    public boolean contains(String name) {
        return local.contains(name) || (parent != null && parent.contains(name));
    }

    /**
     * A definition is overridden if its name matches a definition in the parent and is also defined locally.
     */
    @Override
    public boolean isOverridden(AlarmDefinition definition) {
        // Needs the name in both configurations; a purely local definition is not overridden.
        return (definition != null && isInherited(definition) &&
                local.contains(definition.getName()));
    }

    /**
     * Check if the parent configuration contains a definition with the given definition's name.
     */
    @Override
    public boolean isInherited(AlarmDefinition definition) {
        return (definition != null && parent != null && parent.contains(definition.getName()));
    }

    /**
     * Add or override a definition in the local config.
     */
    @Override
    public void add(AlarmDefinition definition) {
        local.add(definition);
    }

    /**
     * Remove a definition in the local config.
     */
    @Override
    public void remove(String name) {
        local.remove(name);
    }
}
