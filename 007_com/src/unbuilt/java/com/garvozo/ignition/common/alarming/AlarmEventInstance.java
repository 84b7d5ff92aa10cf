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

import javax.annotation.Nullable;

import org.python.google.common.collect.Iterators;

/**
 * An alarm event with a local <b>and</b> a global copy of alarm data. The internal instance contains the actual
 * information about the event, such as its display path, name, label, priority, and data about the transitions. The
 * locals hold values like the {@link
 * com.garvozo.ignition.common.alarming.config.CommonAlarmProperties#EventTime}, {@link
 * com.garvozo.ignition.common.alarming.config.CommonAlarmProperties#EventValue} and {@link
 * com.garvozo.ignition.common.alarming.config.CommonAlarmProperties#EventState}, and any other properties
 * set on this instance. Reads check the locals first and fall back to the internal event.
 */
public class AlarmEventInstance implements AlarmEvent {
    /**
     * Per-instance overrides. Reads check these first and then fall back to internal, and plain
     * set calls write only here.
     */
    private PropertySet locals = new BasicPropertySet();
    private AlarmEvent internal;

    public AlarmEventInstance(AlarmEvent core) {
        internal = core;
    }

    /**
     * Snapshots state, time and value into the locals, so later changes to the core event do not
     * change what this instance reports. Branch depth goes one above the core's, with a missing
     * depth counted as 0, so the first level is 1.
     */
    public AlarmEventInstance(AlarmEvent core, AlarmStateTransition transition) {
        this(core);
        set(CommonAlarmProperties.EventState, transition);
        set(CommonAlarmProperties.EventTime, core.get(CommonAlarmProperties.EventTime));
        set(CommonAlarmProperties.EventValue, core.get(CommonAlarmProperties.EventValue));
        set(CommonAlarmProperties.BranchDepth, core.getNonNull(CommonAlarmProperties.BranchDepth, 0) + 1);
    }

    /**
     * Creates a new AlarmEventInstance wrapping the given event, with the branch depth incremented by one.
     */
    public static AlarmEventInstance branch(AlarmEvent event) {
        // Unlike the transition constructor, this copies no event state, time or value. Reads of
        // those fall through to the wrapped event.
        AlarmEventInstance ret = new AlarmEventInstance(event);
        ret.set(CommonAlarmProperties.BranchDepth, event.getNonNull(CommonAlarmProperties.BranchDepth, 0) + 1);
        return ret;
    }

    public PropertySet getLocals() {
        return locals;
    }

    @Nullable
    @Override
    public AlarmStateTransition getLastEventState() {
        // A locally set EventState wins. Otherwise the internal event's value or default is used,
        // which may be null.
        return getOrDefault(CommonAlarmProperties.EventState);
    }

    public boolean contains(Property<?> prop) {
        return locals.contains(prop) || internal.contains(prop);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(Property<T> prop) {
        if (locals.contains(prop)) {
            return locals.get(prop);
        }

        return internal.getOrDefault(prop);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> prop) {
        if (locals.contains(prop)) {
            return locals.get(prop);
        }

        return internal.get(prop);
    }

    @SuppressWarnings("unchecked")
    public Iterator<PropertyValue> iterator() {
        // Properties set both locally and on internal appear twice here, local first. Use
        // getValues for a list without duplicates.
        return Iterators.concat(locals.iterator(), internal.iterator());
    }

    public <T> void set(Property<T> prop, T value) {
        locals.set(prop, value);
    }

    /**
     * Walks down nested instances and writes to the innermost event, so every wrapper that has no
     * local override sees the value.
     */
    public <T> void setGlobal(Property<T> prop, T value) {
        if (internal instanceof AlarmEventInstance) {
            ((AlarmEventInstance) internal).setGlobal(prop, value);
        } else {
            internal.set(prop, value);
        }
    }

    public <T> T getOrElse(Property<T> property, T value) {
        if (locals.contains(property)) {
            return locals.get(property);
        }

        return internal.getOrElse(property, value);
    }

    public void set(PropertyValue propValue) {
        locals.set(propValue);
    }

    /**
     * Removes from both layers. Removing only the local value would let the internal value show
     * through again.
     */
    public void remove(Property<?> prop) {
        locals.remove(prop);
        internal.remove(prop);
    }

    public int getCount() {
        // Counts both layers, so a property held in each is counted twice. It can differ from
        // getProperties().size().
        return locals.getCount() + internal.getCount();
    }

    public Collection<Property<?>> getProperties() {
        Set<Property<?>> props = new HashSet<>();
        props.addAll(locals.getProperties());
        props.addAll(internal.getProperties());

        return props;
    }

    public List<PropertyValue> getValues() {
        // Internal values are added first and locals second, so a local value replaces the
        // internal one for the same property.
        Map<Property<?>, PropertyValue> ret = new HashMap<>();
        for (PropertyValue pv : internal.getValues()) {
            ret.put(pv.getProperty(), pv);
        }

        for (PropertyValue pv : locals.getValues()) {
            ret.put(pv.getProperty(), pv);
        }
        return new ArrayList<>(ret.values());
    }

    public UUID getId() {
        return internal.getId();
    }

    /**
     * Indicates whether a property is an "extended" property, checking the locals first and then the internal event.
     *
     * @param prop the prop to check.
     */
    public boolean isExtended(Property<?> prop) {
        if (locals.contains(prop)) {
            return locals.isExtended(prop);
        }

        return internal.isExtended(prop);
    }

    /**
     * Indicates whether a property is inherited, checking the locals first and then the internal event.
     *
     * @param prop the prop to check.
     * @return whether this value was inherited.
     */
    public boolean isInherited(Property<?> prop) {
        if (locals.contains(prop)) {
            return locals.isInherited(prop);
        }
        return internal.isInherited(prop);
    }

    public void merge(PropertySet other) {
        // Merges into the locals only. The internal event is left unchanged.
        locals.merge(other);
    }

    public QualifiedPath getSource() {
        return internal.getSource();
    }

    public String getName() {
        return internal.getName();
    }

    public AlarmPriority getPriority() {
        return internal.getPriority();
    }

    public StringPath getDisplayPath() {
        return internal.getDisplayPath();
    }

    public String getDisplayPathOrSource() {
        return internal.getDisplayPathOrSource();
    }

    public String getLabel() {
        return internal.getLabel();
    }

    public void active(EventData activeData) {
        internal.active(activeData);
    }

    public void acknowledge(EventData ackData) {
        internal.acknowledge(ackData);
    }

    public void clear(EventData clearData) {
        internal.clear(clearData);
    }

    public boolean isCleared() {
        return internal.isCleared();
    }

    public boolean isAcked() {
        return internal.isAcked();
    }

    public boolean isShelved() {
        return internal.isShelved();
    }

    public AlarmState getState() {
        return internal.getState();
    }

    public EventData getActiveData() {
        return internal.getActiveData();
    }

    public EventData getClearedData() {
        return internal.getClearedData();
    }

    public EventData getAckData() {
        return internal.getAckData();
    }

    @Override
    public String toString() {
        return String.format("AlarmInstance[Event: %s,  Locals: %s]", internal.toString(), locals.toString());
    }

    public String getNotes() {
        return internal.getNotes();
    }
}
