/*
 * Holds a set of alarm definitions keyed by name, backed directly by the inherited HashMap, so
 * adding a definition whose name is already present replaces the earlier one. Definitions arrive
 * through the copy constructor, the list constructor or add and addAll, and every one of these
 * paths ends in add. Equality ignores map order by sorting both sides by name before comparing
 * them pairwise.
 */
package com.garvozo.ignition.common.alarming.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

public class BasicAlarmConfiguration extends HashMap<String, AlarmDefinition> implements AlarmConfiguration {
    public BasicAlarmConfiguration() {
    }

    /**
     * Each definition is deep-copied through BasicAlarmDefinition's copy constructor, so later
     * edits to this configuration do not reach the source; a null source gives an empty
     * configuration.
     */
    public BasicAlarmConfiguration(@Nullable AlarmConfiguration config) {
        if (config != null) {
            for(AlarmDefinition def : config.getDefinitions()) {
                add(new BasicAlarmDefinition(def));
            }
        }
    }

    @Override
    public int getCount() {
        return this.size();
    }

    public BasicAlarmConfiguration(List<AlarmDefinition> definitions) {
        this.addAll(definitions);
    }


    @Override
    public List<AlarmDefinition> getDefinitions() {
        // Returns a fresh list, which equals relies on when it sorts the result in place without
        // disturbing the map.
        return new ArrayList<AlarmDefinition>(values());
    }

    @Override
    public AlarmDefinition get(String name) {
        return super.get(name);
    }

    @Override
    public boolean contains(String name) {
        return containsKey(name);
    }

    /**
     * A definition counts as overridden whenever one with the same name is stored here, while
     * isInherited below reports false for every definition.
     */
    @Override
    public boolean isOverridden(AlarmDefinition definition) {
        return contains(definition.getName());
    }

    @Override
    public boolean isInherited(AlarmDefinition definition) {
        return false;
    }

    @Override
    public void add(AlarmDefinition definition) {
        put(definition.getName(), definition);
    }

    public void addAll(List<AlarmDefinition> definitions) {
        // A null list is ignored rather than failing, which also makes the list constructor accept
        // null.
        if (definitions != null) {
            for(AlarmDefinition d : definitions) {
                add(d);
            }
        }
    }

    @Override
    public void remove(String name) {
        super.remove(name);
    }

    @Override
    public boolean equals(Object o) {
        if(o == null || !(o instanceof AlarmConfiguration)) {
            return false;
        }

        AlarmConfiguration other = (AlarmConfiguration) o;
        List<AlarmDefinition> ourDefs = this.getDefinitions();
        List<AlarmDefinition> otherDefs = other.getDefinitions();

        // Different counts rule out equality before any sorting work is done.
        if(ourDefs.size() != otherDefs.size()) {
            return false;
        }

        Comparator<AlarmDefinition> comp = new Comparator<AlarmDefinition>() {

            @Override
            public int compare(AlarmDefinition o1, AlarmDefinition o2) {
                return o1.getName().compareTo(o2.getName());
            }
        };

        // Sorting both lists by name lines up definitions that share a name, e.g. {B, A} and {A,
        // B} both become [A, B] and then compare equal element by element.
        Collections.sort(ourDefs, comp);
        Collections.sort(otherDefs, comp);

        for(int i = 0; i < ourDefs.size(); i++) {
            if(!(ourDefs.get(i).equals(otherDefs.get(i)))) {
                return false;
            }
        }

        return true;
    }

}
