/*
 * Wraps an existing alarm event so that its source path carries the system name, the journal name
 * and an optional custom qualifier. Only getSource and getDisplayPathOrSource add behavior. Every
 * other method, including the state-change and property-set methods, forwards directly to the
 * wrapped event, so changes made through the wrapper act on the wrapped event itself.
 */
package com.garvozo.ignition.gateway.alarming.journal.remote;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class SourceWrappedAlarmEvent implements AlarmEvent {
    private final String journalName;
    private final String systemName;
    private final String customQualifier;
    private final AlarmEvent delegate;

    public SourceWrappedAlarmEvent(AlarmEvent event, String journalName, String systemName, String customQualifier) {
        this.delegate = event;
        this.journalName = journalName;
        this.systemName = systemName;
        this.customQualifier = customQualifier;
    }

    @Override
    public QualifiedPath getSource() {
        // The qualifiers are prepended innermost first: the custom qualifier as "source", then
        // "journal", then "sys", so the system name ends up at the front. StringUtils.isNotBlank
        // skips the custom qualifier when it is null, empty or only whitespace. The journal and
        // system names are prepended whatever their value.
        QualifiedPath qualifiedPath = delegate.getSource();
        if (StringUtils.isNotBlank(customQualifier)) {
            qualifiedPath.prepend("source", customQualifier);
        }
        qualifiedPath.prepend("journal", journalName)
                .prepend("sys", systemName);
        return qualifiedPath;
    }

    @Override
    public StringPath getDisplayPath() {
        // Unlike getSource, the display path is returned without the added qualifiers.
        return delegate.getDisplayPath();
    }

    @Override
    public String getDisplayPathOrSource() {
        StringPath displayPath = getDisplayPath();
        // The display path counts as usable only if it is non-null, has non-null parts and its
        // string form is not blank, and then the wrapped event decides the result. Otherwise the
        // fallback is this wrapper's qualified source, so the text includes the sys and journal
        // qualifiers rather than the wrapped event's bare source.
        if (displayPath != null
            && displayPath.getParts() != null
            && !StringUtils.isBlank(displayPath.toString())) {
            return delegate.getDisplayPathOrSource();
        } else {
            return getSource().toString();
        }
    }

    @Override
    public UUID getId() {
        return delegate.getId();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public AlarmPriority getPriority() {
        return delegate.getPriority();
    }

    @Override
    public String getLabel() {
        return delegate.getLabel();
    }

    @Override
    public void active(EventData activeData) {
        // State transitions are not intercepted: active, acknowledge and clear act on the wrapped
        // event, and the getters below read its resulting state.
        delegate.active(activeData);
    }

    @Override
    public void acknowledge(EventData ackData) {
        delegate.acknowledge(ackData);
    }

    @Override
    public void clear(EventData clearData) {
        delegate.clear(clearData);
    }

    @Override
    public boolean isCleared() {
        return delegate.isCleared();
    }

    @Override
    public boolean isAcked() {
        return delegate.isAcked();
    }

    @Override
    public boolean isShelved() {
        return delegate.isShelved();
    }

    @Override
    public AlarmState getState() {
        return delegate.getState();
    }

    @Override
    public AlarmStateTransition getLastEventState() {
        return delegate.getLastEventState();
    }

    @Override
    public EventData getActiveData() {
        return delegate.getActiveData();
    }

    @Override
    public EventData getClearedData() {
        return delegate.getClearedData();
    }

    @Override
    public EventData getAckData() {
        return delegate.getAckData();
    }

    @Override
    public String getNotes() {
        return delegate.getNotes();
    }

    @Override
    public int getCount() {
        return delegate.getCount();
    }

    @Override
    public Collection<Property<?>> getProperties() {
        // Property access forwards to the wrapped event, so a property set through the wrapper is
        // visible through the wrapped event and vice versa.
        return delegate.getProperties();
    }

    @Override
    public List<PropertyValue> getValues() {
        return delegate.getValues();
    }

    @Override
    public @NonNull Iterator<PropertyValue> iterator() {
        // iterator, forEach and spliterator are each forwarded rather than inherited, so iteration
        // walks the wrapped event's values.
        return delegate.iterator();
    }

    @Override
    public void forEach(Consumer<? super PropertyValue> action) {
        delegate.forEach(action);
    }

    @Override
    public Spliterator<PropertyValue> spliterator() {
        return delegate.spliterator();
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        // Both set overloads, remove and merge modify the wrapped event's properties directly, and
        // the wrapper keeps no copy.
        delegate.set(prop, value);
    }

    @Override
    public void set(PropertyValue propValue) {
        delegate.set(propValue);
    }

    @Override
    public void remove(Property<?> prop) {
        delegate.remove(prop);
    }

    @Override
    public void merge(PropertySet set) {
        delegate.merge(set);
    }

    @Override
    public <T> T get(Property<T> prop) {
        // Lookups, including the default and fallback variants and the extended or inherited
        // checks, are answered entirely by the wrapped event.
        return delegate.get(prop);
    }

    @Override
    public boolean contains(Property<?> prop) {
        return delegate.contains(prop);
    }

    @Override
    public <T> T getOrDefault(Property<T> property) {
        return delegate.getOrDefault(property);
    }

    @Override
    public <T> T getOrElse(Property<T> property, T defaultValue) {
        return delegate.getOrElse(property, defaultValue);
    }

    @Override
    public boolean isExtended(Property<?> property) {
        return delegate.isExtended(property);
    }

    @Override
    public boolean isInherited(Property<?> property) {
        return delegate.isInherited(property);
    }
}
