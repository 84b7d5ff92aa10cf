package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyType;

/**
 * Used for passing alarm events to scripts
 */
public class PyAlarmEventImpl extends PyObject implements PyAlarmEvent, AlarmEvent {
    /**
     * All reads, writes and removals go straight through to this event, so changes made from a
     * script land on the wrapped event itself.
     */
    private final AlarmEvent alarmEvent;

    /**
     * Keys that __finditem__ answers from the event's state methods before any property lookup, so
     * event["isAcked"] and the like return the live flags.
     */
    private static final Map<String, Function<AlarmEvent, Object>> DELEGATE_PROPS = Map.of(
        "isAcked", AlarmEvent::isAcked, "isShelved", AlarmEvent::isShelved, "isCleared", AlarmEvent::isCleared
    );

    public static final PyString __doc__ = Py.newStringOrUnicode("Allows access to data about a single alarm event.");

    protected PyAlarmEventImpl(AlarmEvent event, PyType type) {
        super(type);
        this.alarmEvent = event;
    }

    public PyAlarmEventImpl(AlarmEvent event) {
        this(event, PyType.fromClass(PyAlarmEvent.class, false));
    }

    public AlarmEvent sourceEvent() {
        return alarmEvent;
    }

    @Override
    public String toString() {
        return String.format(
            "Event[name=%s, source=%s, priority=%s, desc=%s]",
            get("name"), get("source"), get("priority"), get("desc"));
    }

    @Override
    public <T> T get(Property<T> prop) {
        return alarmEvent.get(prop);
    }

    /**
     * Resolution order is well-known alias first, then any known property matched
     * case-insensitively, then a fresh untyped property, so this never returns null.
     */
    protected Property<?> findOrMakeProperty(String propertyName) {
        // for convenience in scripting look up the alias and return that, otherwise it'll get a NULL return
        Property<?> ret = WellKnownAlarmPropertyDirectory.get(propertyName);
        if (ret != null) return ret;

        // keep looking for anything else
        Collection<Property<?>> props = getProperties();
        for (Property<?> property : props) {
            if (property.getName().equalsIgnoreCase(propertyName)) {
                return property;
            }
        }

        // An untyped property with this exact name; lookups on it only match a value set under the
        // same name.
        return new BasicProperty<>(propertyName, Object.class);
    }

    /**
     * Get a value from an alarm.  Implies untyped/undefined so we just dump it out to scripting.
     * The property is first looked up as a well known alarm property, falling back to the property's default value.
     *
     * @param propertyName the property to look up
     * @return the value of the property, or its default value if not set
     */
    public @Nullable Object get(String propertyName) {
        // An unknown name still yields a property, so a misspelt name returns the default of an
        // untyped property rather than raising.
        Property<?> p = findOrMakeProperty(propertyName);

        return alarmEvent.getOrDefault(p);
    }

    /**
     * Get a property from this alarm.  If the property is not explicitly set, fall back to it's default value.
     *
     * @param property the property to look up
     * @return the value of the property, whatever type that might be.
     */
    @Override
    public @Nullable Object getOrDefault(String property) {
        return getOrDefault(findOrMakeProperty(property));
    }

    /**
     * Get a property from this alarm. If the property is not explicitly set use the defaultValue
     *
     * @param property the property to look up
     * @param defaultValue the explicit value to use if the property is missing
     * @return the value of the property, whatever type that might be.
     */
    @Override
    public @Nullable Object getOrElse(String property, Object defaultValue) {
        // The default is used only when nothing is explicitly set; a property's own default is
        // ignored here.
        Property<?> p = findOrMakeProperty(property);
        if (contains(p)) {
            return get(p);
        } else {
            return defaultValue;
        }
    }

    @Override
    public Boolean contains(String property) {
        return contains(findOrMakeProperty(property));
    }

    public void set(String propertyName, Object value) {
        set(propertyName, value, false);
    }

    public void setGlobal(String propertyName, Object value) {
        set(propertyName, value, true);
    }

    protected void set(String propertyName, Object value, boolean global) {
        Property<?> p = findOrMakeProperty(propertyName);
        // The value is coerced to the resolved property's type, so a well-known property set from
        // a script stores its declared type.
        value = TypeUtilities.coerce(value, p.getType());

        PropertyValue pv = new PropertyValue(p, value);
        set(pv, global);
    }

    protected void set(PropertyValue pv, boolean global) {
        // Only an AlarmEventInstance supports global values; on any other event a global set
        // quietly becomes an ordinary set.
        if (global && alarmEvent instanceof AlarmEventInstance) {
            ((AlarmEventInstance) alarmEvent).setGlobal(pv.getProperty(), pv.getValue());
        } else {
            set(pv);
        }
    }

    public <T> void set(Property<T> prop, T value) {
        alarmEvent.set(prop, value);
    }

    public void set(PropertyValue propValue) {
        alarmEvent.set(propValue);
    }

    public void remove(Property<?> prop) {
        alarmEvent.remove(prop);
    }

    public int getCount() {
        return alarmEvent.getCount();
    }

    /**
     * A new set on each call, so callers may change it freely; the same property from several
     * sources appears once.
     */
    public Collection<Property<?>> getProperties() {
        Collection<Property<?>> props = new HashSet<>();
        props.addAll(CommonAlarmProperties.CONFIG_PROPS);
        props.addAll(CommonAlarmProperties.BASIC_BINDABLE_PROPS);
        props.addAll(CommonAlarmProperties.INFO_PROPERTIES);
        props.addAll(alarmEvent.getProperties());

        return props;
    }

    public List<PropertyValue> getValues() {
        return alarmEvent.getValues();
    }

    public boolean isExtended(Property<?> prop) {
        return alarmEvent.isExtended(prop);
    }

    public boolean isInherited(Property<?> prop) {
        return alarmEvent.isInherited(prop);
    }

    public void merge(PropertySet other) {
        alarmEvent.merge(other);
    }

    public Iterator<PropertyValue> iterator() {
        return alarmEvent.iterator();
    }

    @Override
    public boolean contains(Property<?> prop) {
        return alarmEvent.contains(prop);
    }

    /**
     * Check for a property by name.  This is for matching an explicitly set property.
     *
     * @param prop string name of property to search
     * @return if the property has been explicitly set for this alarm
     */
    @SuppressWarnings("PyUnusedMethod")
    public boolean contains(PyObject prop) {
        // A missing key from a script reads as "not set" instead of failing.
        if (prop == null) {
            return false;
        }
        // The name is used as given, with no alias or case-insensitive lookup, so only an exact
        // explicit property matches.
        return contains(new BasicProperty<Object>(prop.toString(), Object.class));
    }

    public <T> T getOrDefault(Property<T> prop) {
        return alarmEvent.getOrDefault(prop);
    }

    public <T> T getOrElse(Property<T> prop, T value) {
        return alarmEvent.getOrElse(prop, value);
    }

    public UUID getId() {
        return alarmEvent.getId();
    }

    public QualifiedPath getSource() {
        return alarmEvent.getSource();
    }

    public String getName() {
        return alarmEvent.getName();
    }

    public AlarmPriority getPriority() {
        return alarmEvent.getPriority();
    }

    public StringPath getDisplayPath() {
        return alarmEvent.getDisplayPath();
    }

    public String getDisplayPathOrSource() {
        return alarmEvent.getDisplayPathOrSource();
    }

    public String getLabel() {
        return alarmEvent.getLabel();
    }

    public void active(EventData activeData) {
        alarmEvent.active(activeData);
    }

    public void acknowledge(EventData ackData) {
        alarmEvent.acknowledge(ackData);
    }

    public void clear(EventData clearData) {
        alarmEvent.clear(clearData);
    }

    public boolean isCleared() {
        return alarmEvent.isCleared();
    }

    public boolean isAcked() {
        return alarmEvent.isAcked();
    }

    public boolean isShelved() {
        return alarmEvent.isShelved();
    }

    public AlarmState getState() {
        return alarmEvent.getState();
    }

    public AlarmStateTransition getLastEventState() {
        return alarmEvent.getLastEventState();
    }

    public EventData getActiveData() {
        return alarmEvent.getActiveData();
    }

    public EventData getClearedData() {
        return alarmEvent.getClearedData();
    }

    public EventData getAckData() {
        return alarmEvent.getAckData();
    }

    public String getNotes() {
        return alarmEvent.getNotes();
    }

    @Override
    public int __len__() {
        return getCount();
    }

    @Override
    public PyObject __finditem__(PyObject key) {
        // State keys are checked first; any other key takes the same path as attribute access.
        String name = key.toString();
        Function<AlarmEvent, Object> function = DELEGATE_PROPS.get(name);
        if (function != null) {
            // this is passed as the AlarmEvent, so the state is read through this wrapper's
            // methods.
            return Py.java2py(function.apply(this));
        } else {
            return __findattr_ex__(name);
        }
    }

    @Override
    public @Nullable PyObject __findattr_ex__(String name) {
        PyObject sup;
        // Any failure in the normal attribute lookup is treated as "no such attribute" so the name
        // can still be read as an alarm property.
        try {
            sup = super.__findattr_ex__(name);
        } catch (Exception e) {
            sup = null;
        }
        if (sup != null) return sup;
        // A name that is neither a Python attribute nor a known property gives Python None, never
        // AttributeError.
        return Py.java2py(getOrDefault(name));
    }

    @Override
    public void __setattr__(String name, PyObject value) {
        // Attribute writes skip alias lookup and coercion, unlike set(String, Object), so the
        // value is stored under the raw name.
        Object javaValue = value.__tojava__(Object.class);
        set(new PropertyValue(new BasicProperty<>(name, Object.class), javaValue));
    }

    @Override
    public void __setitem__(PyObject key, PyObject value) {
        __setattr__(key.toString(), value);
    }

    @Override
    public void __delitem__(PyObject key) {
        remove(new BasicProperty<>(key.toString(), Object.class));
    }

    protected Object getJavaProxy() {
        return null;
    }
}
