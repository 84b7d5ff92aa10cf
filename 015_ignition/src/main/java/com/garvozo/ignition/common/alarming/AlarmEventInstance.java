/*
 * Layers a per-instance property set over a wrapped alarm event, so one event can travel through
 * several pipeline branches and each branch can keep its own values. Reads look in the local set
 * first and fall back to the wrapped event. Writes through set and merge land only in the local
 * set, while setGlobal and onPipelineDropout reach into the wrapped event instead. Identity,
 * source, priority, state and lifecycle calls go straight to the wrapped event, so every wrapper
 * around the same core sees the same alarm state. Wrappers can nest, and each one adds a layer of
 * locals.
 */
package com.garvozo.ignition.common.alarming;

import com.google.common.collect.Iterators;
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
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public class AlarmEventInstance
    implements AlarmEvent, AlarmPipelineMonitor {
    /**
     * Starts empty, so until something is set every read falls through to the wrapped event. The
     * two-argument constructor replaces it with a caller-supplied set, which this wrapper then
     * writes into.
     */
    private PropertySet locals = new BasicPropertySet();
    private AlarmEvent internal;

    public AlarmEventInstance(AlarmEvent core) {
        this.internal = core;
    }

    public AlarmEventInstance(AlarmEvent core, PropertySet locals) {
        this.internal = core;
        this.locals = locals;
    }

    /**
     * Copies the transition, event time and event value into the locals, so later changes to those
     * values on the core do not alter what this instance reports. Branch depth becomes the core's
     * depth plus one: a missing depth is read as 0 and gives 1.
     */
    public AlarmEventInstance(AlarmEvent core, AlarmStateTransition transition) {
        this(core);
        set(CommonAlarmProperties.EventState, transition);
        set(CommonAlarmProperties.EventTime, core.get(CommonAlarmProperties.EventTime));
        set(CommonAlarmProperties.EventValue, core.get(CommonAlarmProperties.EventValue));
        set(CommonAlarmProperties.BranchDepth, core.getNonNull(CommonAlarmProperties.BranchDepth, 0) + 1);
    }

    /**
     * Creates a child wrapper one branch level deeper without copying any other values. For
     * example, an event at depth 2 yields a wrapper at depth 3 that reads everything else through
     * the event.
     */
    public static AlarmEventInstance branch(AlarmEvent event) {
        AlarmEventInstance ret = new AlarmEventInstance(event);
        ret.set(CommonAlarmProperties.BranchDepth, event.getNonNull(CommonAlarmProperties.BranchDepth, 0) + 1);
        return ret;
    }

    /**
     * Counts are read from and written to the wrapped event so that all branches sharing it see
     * the same totals. A branch is retired first: LiveBranchCount 3 becomes 2. Once the branch
     * count is 1 or absent, LivePipelineCount 2 becomes 1. The dropout is forwarded only when both
     * counts are at most 1, and only if the wrapped event is itself a monitor.
     */
    @Override
    public void onPipelineDropout() {
        int liveBranchCount = internal.getNonNull(CommonAlarmProperties.LiveBranchCount, 0);
        int livePipelineCount = internal.getNonNull(CommonAlarmProperties.LivePipelineCount, 0);

        if (liveBranchCount > 1) {
            internal.set(CommonAlarmProperties.LiveBranchCount, liveBranchCount - 1);
        } else if (livePipelineCount > 1) {
            internal.set(CommonAlarmProperties.LivePipelineCount, livePipelineCount - 1);
        } else {
            if (internal instanceof AlarmPipelineMonitor alarmPipelineMonitor) {
                alarmPipelineMonitor.onPipelineDropout();
            }
        }
    }

    public PropertySet getLocals() {
        return this.locals;
    }

    @Override
    public @Nullable AlarmStateTransition getLastEventState() {
        return getOrDefault(CommonAlarmProperties.EventState);
    }

    @Override
    public boolean contains(Property<?> prop) {
        return locals.contains(prop) || internal.contains(prop);
    }

    @Override
    public <T> @Nullable T getOrDefault(Property<T> prop) {
        if (locals.contains(prop)) {
            return locals.get(prop);
        } else {
            return internal.getOrDefault(prop);
        }
    }

    @Override
    public <T> T get(Property<T> prop) {
        if (locals.contains(prop)) {
            return locals.get(prop);
        } else {
            return internal.get(prop);
        }
    }

    /**
     * Local values come first and wrapped values follow with no overlap removed, so a property
     * held in both layers is yielded twice; getValues gives the merged view.
     */
    @Override
    public Iterator<PropertyValue> iterator() {
        //this is less efficient than a specific merge operation, but I don't expect this to be heavily used outside
        //of persistence or configuration methods where efficiency is not key.
        return Iterators.concat(locals.iterator(), internal.iterator());
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        locals.set(prop, value);
    }

    /**
     * Recurses through nested wrappers so the value is set on the innermost event that is not a
     * wrapper, where every wrapper above it can see it. A local value for p in any wrapper still
     * shadows it for reads through that wrapper.
     */
    public <T> void setGlobal(Property<T> p, T value) {
        if(internal instanceof AlarmEventInstance) {
            ((AlarmEventInstance)internal).setGlobal(p,value);
        }else {
            internal.set(p,value);
        }
    }
    @Override
    public <T> T getOrElse(Property<T> property, T value) {
        if (locals.contains(property)) {
            return locals.get(property);
        } else {
            return internal.getOrElse(property, value);
        }
    }

    @Override
    public void set(PropertyValue propValue) {
        locals.set(propValue);
    }

    /**
     * Removes the property from both layers, because removing only the local value would let the
     * wrapped value show through again.
     */
    @Override
    public void remove(Property<?> prop) {
        locals.remove(prop);
        internal.remove(prop);
    }

    /**
     * Adds the two counts as they are, so a property present in both layers counts once in each.
     */
    @Override
    public int getCount() {
        return locals.getCount() + internal.getCount();
    }

    @Override
    public Collection<Property<?>> getProperties() {
        HashSet<Property<?>> props = new HashSet<>();
        props.addAll(locals.getProperties());
        props.addAll(internal.getProperties());

        return props;
    }

    @Override
    public List<PropertyValue> getValues() {
        // Keyed by property so each one appears once. With EventValue 5 on the core and 7 locally,
        // the result holds only 7.
        HashMap<Property<?>, PropertyValue> ret = new HashMap<>();
        for (PropertyValue pv : internal.getValues()) {
            ret.put(pv.getProperty(), pv);
        }

        //local values should take precedence over values from config
        for (PropertyValue pv : locals.getValues()) {
            ret.put(pv.getProperty(), pv);
        }

        return new ArrayList<>(ret.values());
    }

    @Override
    public UUID getId() {
        return internal.getId();
    }

    @Override
    public boolean isExtended(Property<?> prop) {
        if (locals.contains(prop)) {
            return locals.isExtended(prop);
        } else {
            return internal.isExtended(prop);
        }
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        if (locals.contains(prop)) {
            return locals.isInherited(prop);
        } else {
            return internal.isInherited(prop);
        }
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
    public String getLabel() {
        return internal.getLabel();
    }

    @Override
    public void active(EventData activeData) {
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
        return String.format("AlarmInstance[Event: %s,  Locals: %s]", internal, locals);
    }

    @Override
    public String getNotes() {
        return internal.getNotes();
    }

    public AlarmEvent getInternal() {
        return internal;
    }
}
