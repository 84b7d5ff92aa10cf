/*
 * Stores alarm definitions in a HashMap keyed by each definition's name at the time it was added.
 * It is the plain, unlayered configuration, so nothing in it is inherited or overridden. The
 * constructors start empty, rebuild another configuration's definitions as BasicAlarmDefinition
 * copies, or add a list of definitions. merge copies definitions in from another configuration,
 * optionally only the local ones. equals compares any two configurations by their definitions
 * sorted by name.
 */
package com.garvozo.ignition.common.alarming.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BasicAlarmConfiguration extends HashMap<String,AlarmDefinition> implements AlarmConfiguration {


    public BasicAlarmConfiguration() {
        super();
    }

    public BasicAlarmConfiguration(AlarmConfiguration config) {
        super();
        if (config != null) {
            // Each definition is rebuilt as a new BasicAlarmDefinition instead of being stored as
            // the same object.
            for ( AlarmDefinition def : config.getDefinitions())
                add(new BasicAlarmDefinition(def));

        }
    }

    public BasicAlarmConfiguration(List<AlarmDefinition> definitions) {
        addAll(definitions);
    }


    @Override
    public List<AlarmDefinition> getDefinitions() {
        return new ArrayList<AlarmDefinition>(values());
    }

    @Override
    public AlarmDefinition get(String name) {
        // The key must match exactly, with case, unlike the lookups in AlarmConfigurationDiff.
        return super.get(name);
    }

    @Override
    public boolean contains(String name) {
        return containsKey(name);
    }

    @Override
    public boolean isOverridden(AlarmDefinition definition) {
        return false;
    }

    @Override
    public boolean isInherited(AlarmDefinition definition) {
        return false;
    }

    @Override
    public void add(AlarmDefinition definition) {
        // A definition with the same name replaces the stored one. Renaming a definition after it
        // is added leaves it under its old key.
        this.put(definition.getName(),definition);
    }

    public void addAll(List<AlarmDefinition> definitions) {
        if (definitions != null)
            for (AlarmDefinition d : definitions)
                add(d);
    }

    public void merge(AlarmConfiguration other, boolean localOnly) {
        for (AlarmDefinition d : other.getDefinitions()) {
            // With localOnly set, inherited definitions are skipped unless overridden. For
            // example, an inherited but unmodified definition is not copied, while an overridden
            // or locally defined one is. The definitions are added as the same objects, not
            // copied.
            if (! localOnly || other.isOverridden(d) || ! other.isInherited(d))
                add(d);
        }
    }

    @Override
    public void remove(String name) {
        super.remove(name);
    }

    public boolean equals(Object o) {
        if (o != null && o instanceof AlarmConfiguration) {
            AlarmConfiguration other = (AlarmConfiguration)o;

            List<AlarmDefinition> ourDefs = getDefinitions();
            List<AlarmDefinition> otherDefs = other.getDefinitions();

            // A difference in count decides the result before any sorting is done.
            if (ourDefs.size() != otherDefs.size())
                return false;

            Comparator<AlarmDefinition> comp = new Comparator<AlarmDefinition>() {
                @Override
                public int compare(AlarmDefinition o1, AlarmDefinition o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            };

            // Both lists are sorted by name so the definitions line up pair by pair. ourDefs is a
            // fresh copy, so the map itself is not reordered.
            Collections.sort(ourDefs,comp);
            Collections.sort(otherDefs,comp);

            for(int i = 0; i < ourDefs.size(); i++) {
                if (! ourDefs.get(i).equals(otherDefs.get(i)))
                    return false;
            }

            return true;
        }

        return false;
    }


}
