package com.garvozo.ignition.common.alarming.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * An {@link AlarmConfiguration} backed by a simple map, keyed by definition name.
 */
@SuppressWarnings("serial")
public class BasicAlarmConfiguration extends HashMap<String, AlarmDefinition> implements AlarmConfiguration {

    /**
     * Create an empty configuration.
     */
    public BasicAlarmConfiguration() {
    }

    /**
     * Copies the definitions from source, but doesn't copy the reference so that changes aren't shared.
     */
    public BasicAlarmConfiguration(@Nullable AlarmConfiguration source) {
        // A null source gives an empty configuration. Each definition goes through the
        // BasicAlarmDefinition copy constructor, so its bound properties are not shared with the
        // source.
        if (source != null) {
            for (AlarmDefinition d : source.getDefinitions()) {
                this.add(new BasicAlarmDefinition(d));
            }
        }
    }

    /**
     * Create a configuration holding the given definitions.
     */
    public BasicAlarmConfiguration(List<AlarmDefinition> arrDefinitions) {
        this.addAll(arrDefinitions);
    }

    @Override
    public int getCount() {
        return this.size();
    }

    @Override
    public List<AlarmDefinition> getDefinitions() {
        // A fresh list is returned on each call, so callers can sort or modify it without touching
        // the map. equals sorts these lists in place and depends on that.
        return new ArrayList<>(this.values());
    }

    @Override
    public AlarmDefinition get(String name) {
        return super.get(name);
    }

    @Override
    public boolean contains(String name) {
        return containsKey(name);
    }

    @Override
    public boolean isOverridden(AlarmDefinition definition) {
        return contains(definition.getName());
    }

    @Override
    public boolean isInherited(AlarmDefinition definition) {
        // A flat map has no parent, so nothing is inherited and every contained definition counts
        // as overridden.
        return false;
    }

    @Override
    public void add(AlarmDefinition definition) {
        // Definitions are keyed by name, so adding one whose name already exists replaces the
        // earlier one.
        put(definition.getName(), definition);
    }

    public void addAll(List<AlarmDefinition> definitions) {
        // A null list is ignored.
        if (definitions != null) {
            for (AlarmDefinition d : definitions) {
                add(d);
            }
        }
    }

    @Override
    public void remove(String name) {
        super.remove(name);
    }

    /**
     * @inheritDoc
     * Compares the alarmDefinitions in this configuration to those in another. Special implementation in this
     * case since it needs to ignore the ordering that the definitions are in.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AlarmConfiguration)) {
            return false;
        }
        AlarmConfiguration other = (AlarmConfiguration) o;

        // ignore order for equality comparison
        List<AlarmDefinition> ourDefs = getDefinitions();
        List<AlarmDefinition> otherDefs = other.getDefinitions();

        if (ourDefs.size() != otherDefs.size()) { // early out if we're different lengths
            return false;
        }

        // Sorting both lists by name lines up matching definitions. Names are unique within each
        // configuration because they are the map keys.
        Comparator<AlarmDefinition> comp = new Comparator<AlarmDefinition>() {
            @Override
            public int compare(AlarmDefinition o1, AlarmDefinition o2) {
                return o1.getName().compareTo(o2.getName());
            }
        };

        Collections.sort(ourDefs, comp);
        Collections.sort(otherDefs, comp);

        for (int i = 0; i < ourDefs.size(); i++) {
            if (!ourDefs.get(i).equals(otherDefs.get(i))) {
                return false;
            }
        }

        return true;
    }
}
