/*
 * Describes a serializable collection of alarm definitions keyed by name, which can be listed,
 * fetched, added, removed and checked for inheritance or override.
 */
package com.garvozo.ignition.common.alarming.config;

import java.io.Serializable;
import java.util.List;

public interface AlarmConfiguration extends Serializable {
    List<AlarmDefinition> getDefinitions();
    AlarmDefinition get(String name);
    void add(AlarmDefinition definition);
    void remove(String name);
    boolean contains(String name);
    boolean isOverridden(AlarmDefinition definition);
    boolean isInherited(AlarmDefinition definition);
}
