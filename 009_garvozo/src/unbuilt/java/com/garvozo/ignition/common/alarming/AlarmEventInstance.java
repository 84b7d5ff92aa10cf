/*
 * Layers a private property set over a shared core AlarmEvent. Property reads check the local
 * layer first and fall back to the core, writes and merges go only to the local layer, and removal
 * applies to both. Identity, state, transitions and event data pass straight through to the core.
 * Several instances can therefore wrap one core, each with its own overrides, while sharing its
 * alarm state.
 */
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.python.google.common.collect.Iterators;

public class AlarmEventInstance implements AlarmEvent {

    private PropertySet locals = new BasicPropertySet();
    private AlarmEvent internal;


    public AlarmEventInstance(AlarmEvent core) {
        // The local BranchDepth becomes the core's value plus one, so wrapping a core at 0 gives 1
        // and wrapping that instance gives 2.
        this.internal = core;
        set(CommonAlarmProperties.BranchDepth, core.getOrDefault(CommonAlarmProperties.BranchDepth) + 1);
    }

    public AlarmEventInstance(AlarmEvent core, AlarmStateTransition transition) {
        // Besides the depth, stores the transition and copies the core's current EventTime and
        // EventValue locally; since locals win on reads, later core changes to those two stay
        // hidden here.
        this(core);
        set(CommonAlarmProperties.EventState, transition);
        set(CommonAlarmProperties.EventTime, core.get(CommonAlarmProperties.EventTime));
        set(CommonAlarmProperties.EventValue, core.get(CommonAlarmProperties.EventValue));
    }

    @Override
    public AlarmStateTransition getLastEventState() {
        // Reads the local EventState first, so an instance built with a transition reports that
        // transition rather than the core's.
        return getOrDefault(CommonAlarmProperties.EventState);
    }


    @Override
    public boolean contains(Property<?> prop) {
        return locals.contains(prop) || internal.contains(prop);
    }

    @Override
    public <T> T getOrDefault(Property<T> prop) {
        if (locals.contains(prop)) {
            return locals.get(prop);
        } else {
            return internal.getOrDefault(prop);
        }
    }

    @Override
    public <T> T get(Property<T> prop) {
        if (locals.contains(prop)) return locals.get(prop);
        return internal.get(prop);
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        // Local entries come first, then all of the core's, with no filtering of properties
        // present in both.
        return Iterators.concat(locals.iterator(), internal.iterator());
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        locals.set(prop, value);
    }

    @Override
    public <T> T getOrElse(Property<T> property, T value) {
        if (locals.contains(property)) return locals.get(property);
        return internal.getOrElse(property, value);
    }

    @Override
    public void set(PropertyValue propValue) {
        locals.set(propValue);
    }

    @Override
    public void remove(Property<?> prop) {
        // Removal also reaches the core, so every instance sharing that core loses the property
        // from its fallback.
        locals.remove(prop);
        internal.remove(prop);
    }

    @Override
    public int getCount() {
        // Sums both layers' counts without removing overlap, whereas getProperties collapses
        // duplicates in a set.
        return locals.getCount() + internal.getCount();
    }

    @Override
    public Collection<Property<?>> getProperties() {
        Set<Property<?>> props = new HashSet<>();
        props.addAll(locals.getProperties());
        props.addAll(internal.getProperties());
        return props;
    }

    @Override
    public List<PropertyValue> getValues() {
        Map<Property<?>, PropertyValue> ret = new HashMap<>();
        // Core values go in first and local ones overwrite them by property, so each property
        // appears once with the local value winning; the list order follows the HashMap.
        for (PropertyValue pv : internal.getValues()) {
            ret.put(pv.getProperty(), pv);
        }
        for (PropertyValue pv : locals.getValues()) {
            ret.put(pv.getProperty(), pv);
        }
        return new ArrayList<PropertyValue>(ret.values());
    }

    @Override
    public UUID getId() {
        return internal.getId();
    }

    @Override
    public boolean isExtended(Property<?> prop) {
        // Answered by whichever layer holds the property, checking locals first.
        if (locals.contains(prop)) return locals.isExtended(prop);
        return internal.isExtended(prop);
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        if (locals.contains(prop)) return locals.isInherited(prop);
        return internal.isInherited(prop);
    }

    @Override
    public void merge(PropertySet other) {
        locals.merge(other);
    }

    @Override
    public QualifiedPath getSource() {
        return internal.getSource();
    }

    @Override
    public String getName() {
        return internal.getName();
    }

    @Override
    public AlarmPriority getPriority() {
        return internal.getPriority();
    }

    @Override
    public StringPath getDisplayPath() {
        return internal.getDisplayPath();
    }

    @Override
    public String getDisplayPathOrSource() {
        return internal.getDisplayPathOrSource();
    }

    @Override
    public void active(EventData activeData) {
        // Transitions change the shared core, so they show in every instance that wraps it.
        internal.active(activeData);
    }

    @Override
    public void acknowledge(EventData ackData) {
        internal.acknowledge(ackData);
    }

    @Override
    public void clear(EventData clearData) {
        internal.clear(clearData);
    }

    @Override
    public boolean isCleared() {
        return internal.isCleared();
    }

    @Override
    public boolean isAcked() {
        return internal.isAcked();
    }

    @Override
    public boolean isShelved() {
        return internal.isShelved();
    }

    @Override
    public AlarmState getState() {
        return internal.getState();
    }

    @Override
    public EventData getActiveData() {
        return internal.getActiveData();
    }

    @Override
    public EventData getClearedData() {
        return internal.getClearedData();
    }

    @Override
    public EventData getAckData() {
        return internal.getAckData();
    }

    @Override
    public String toString() {
        return String.format("AlarmInstance[Event: %s,  Locals: %s]", internal.toString(), locals.toString());
    }

    @Override
    public String getNotes() {
        return internal.getNotes();
    }
}
