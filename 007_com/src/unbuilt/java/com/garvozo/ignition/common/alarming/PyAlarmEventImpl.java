/*
 * Exposes an AlarmEvent to Jython scripts as a Python object, forwarding the typed AlarmEvent and
 * PropertySet calls to the wrapped event. Scripts reach properties by string names, attributes or
 * item keys, and each name is turned into a Property by findOrMakeProperty. That method checks the
 * well-known alarm property directory, then the known properties ignoring case, and otherwise
 * makes an Object-typed BasicProperty. Reads and writes then go through the wrapped event, so the
 * wrapper keeps no property values of its own.
 */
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
import java.util.UUID;

import javax.annotation.Nullable;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyType;

public class PyAlarmEventImpl extends PyObject implements AlarmEvent, PyAlarmEvent {

	/**
	 * The wrapped event; property reads and writes below are forwarded to it.
	 */
	private AlarmEvent alarmEvent;

	public static final PyString __doc__ = Py.newStringOrUnicode("Allows access to data about a single alarm event.");

	protected PyAlarmEventImpl(AlarmEvent event, PyType type) {
		super(type);
		alarmEvent = event;
	}

	public PyAlarmEventImpl(AlarmEvent event) {
		this(event, PyType.fromClass(PyAlarmEvent.class, false));
	}

	@Override
	public AlarmEvent sourceEvent() {
		return alarmEvent;
	}

	@Override
	public String toString() {
		// Each field is read through get(String), so a name the event lacks prints as that
		// property's default instead of failing.
		return String.format("Event[name=%s, source=%s, priority=%s, desc=%s]",
				get("name"), get("source"), get("priority"), get("desc"));
	}

	@Override
	public <T> T get(Property<T> prop) {
		return alarmEvent.get(prop);
	}

	/**
	 * Order matters: a well-known property wins, then any property from getProperties whose name
	 * matches ignoring case. An unknown name never gives null; it gives a new Object-typed
	 * property that the event may not contain.
	 */
	protected Property<?> findOrMakeProperty(String propertyName) {
		Property<?> ret = WellKnownAlarmPropertyDirectory.get(propertyName);
		if (ret != null) {
			return ret;
		}

		Collection<Property<?>> props = getProperties();
		for (Property<?> property : props) {
			if (property.getName().equalsIgnoreCase(propertyName)) {
				return property;
			}
		}

		return new BasicProperty<>(propertyName, Object.class);
	}

	@Override @Nullable @SuppressWarnings("unchecked")
	public Object get(String propertyName) {
		Property<?> p = findOrMakeProperty(propertyName);
		return alarmEvent.getOrDefault(p);
	}

	@Nullable
	@Override
	public Object getOrDefault(String property) {
		return getOrDefault(findOrMakeProperty(property));
	}

	@Nullable
	@Override
	public Object getOrElse(String property, Object defaultValue) {
		// defaultValue is returned only when contains reports the resolved property absent.
		Property<?> p = findOrMakeProperty(property);
		if (contains(p)) {
			return get(p);
		}
		return defaultValue;
	}

	@Override
	public Boolean contains(String property) {
		return contains(findOrMakeProperty(property));
	}

	@Override @SuppressWarnings("unchecked")
	public void set(String propertyName, Object value) {
		set(propertyName, value, false);
	}

	@Override @SuppressWarnings("unchecked")
	public void setGlobal(String propertyName, Object value) {
		set(propertyName, value, true);
	}

	protected void set(String propertyName, Object value, boolean global) {
		Property<?> p = findOrMakeProperty(propertyName);
		// Converts the script value to the resolved property's type, so a value set on a typed
		// property is stored as that type; an unknown name resolves to Object.
		value = TypeUtilities.coerce(value, p.getType()); // try to fix type casting

		set(new PropertyValue(p, value), global);
	}

	protected void set(PropertyValue pv, boolean global) {
		// The global flag only takes effect when the event is an AlarmEventInstance; otherwise it
		// is ignored and the value is set locally.
		if (global && alarmEvent instanceof AlarmEventInstance) {
			((AlarmEventInstance) alarmEvent).setGlobal(pv.getProperty(), pv.getValue());
		} else {
			set(pv);
		}
	}

	@Override
	public <T> void set(Property<T> prop, T value) {
		alarmEvent.set(prop, value);
	}

	@Override
	public void set(PropertyValue propValue) {
		alarmEvent.set(propValue);
	}

	@Override
	public void remove(Property<?> prop) {
		alarmEvent.remove(prop);
	}

	@Override
	public int getCount() {
		return alarmEvent.getCount();
	}

	@Override
	public Collection<Property<?>> getProperties() {
		// A HashSet merges the common alarm property sets with the event's own properties, so a
		// property found in several sets appears once.
		Collection<Property<?>> props = new HashSet<>();
		props.addAll(CommonAlarmProperties.CONFIG_PROPS);
		props.addAll(CommonAlarmProperties.BASIC_BINDABLE_PROPS);
		props.addAll(CommonAlarmProperties.INFO_PROPERTIES);
		props.addAll(alarmEvent.getProperties());
		return props;
	}

	@Override
	public List<PropertyValue> getValues() {
		return alarmEvent.getValues();
	}

	@Override
	public boolean isExtended(Property<?> prop) {
		return alarmEvent.isExtended(prop);
	}

	@Override
	public boolean isInherited(Property<?> prop) {
		return alarmEvent.isInherited(prop);
	}

	@Override
	public void merge(PropertySet other) {
		alarmEvent.merge(other);
	}

	@Override
	public Iterator<PropertyValue> iterator() {
		return alarmEvent.iterator();
	}

	@Override
	public boolean contains(Property<?> prop) {
		return alarmEvent.contains(prop);
	}

	@SuppressWarnings("unchecked")
	public boolean contains(PyObject prop) {
		if(prop == null) {
			return false;
		}
		// The key's string form is looked up as an Object-typed property, without going through
		// findOrMakeProperty.
		return contains(new BasicProperty(prop.toString(), Object.class));
	}

	public <T> T getOrDefault(Property<T> prop) {
		return alarmEvent.getOrDefault(prop);
	}

	public <T> T getOrElse(Property<T> prop, T value) {
		return alarmEvent.getOrElse(prop, value);
	}

	@Override
	public UUID getId() {
		return alarmEvent.getId();
	}

	@Override
	public QualifiedPath getSource() {
		return alarmEvent.getSource();
	}

	@Override
	public String getName() {
		return alarmEvent.getName();
	}

	@Override
	public AlarmPriority getPriority() {
		return alarmEvent.getPriority();
	}

	@Override
	public StringPath getDisplayPath() {
		return alarmEvent.getDisplayPath();
	}

	@Override
	public String getDisplayPathOrSource() {
		return alarmEvent.getDisplayPathOrSource();
	}

	@Override
	public String getLabel() {
		return alarmEvent.getLabel();
	}

	@Override
	public void active(EventData activeData) {
		alarmEvent.active(activeData);
	}

	@Override
	public void acknowledge(EventData ackData) {
		alarmEvent.acknowledge(ackData);
	}

	@Override
	public void clear(EventData clearData) {
		alarmEvent.clear(clearData);
	}

	@Override
	public boolean isCleared() {
		return alarmEvent.isCleared();
	}

	@Override
	public boolean isAcked() {
		return alarmEvent.isAcked();
	}

	@Override
	public boolean isShelved() {
		return alarmEvent.isShelved();
	}

	@Override
	public AlarmState getState() {
		return alarmEvent.getState();
	}

	@Override
	public AlarmStateTransition getLastEventState() {
		return alarmEvent.getLastEventState();
	}

	@Override
	public EventData getActiveData() {
		return alarmEvent.getActiveData();
	}

	@Override
	public EventData getClearedData() {
		return alarmEvent.getClearedData();
	}

	@Override
	public EventData getAckData() {
		return alarmEvent.getAckData();
	}

	@Override
	public String getNotes() {
		return alarmEvent.getNotes();
	}

	@Override
	public int __len__() {
		return getCount();
	}

	@Override
	public PyObject __finditem__(PyObject key) {
		// Item access uses the key's string form and the attribute path, so event['name'] and
		// event.name resolve the same way.
		return __findattr_ex__(key.toString());
	}

	@Nullable
	@Override
	public PyObject __findattr_ex__(String name) {
		PyObject sup;
		try {
			// Regular Python attribute lookup goes first, so this object's methods and fields win
			// over alarm properties with the same name; any exception there is treated as not
			// found.
			sup = super.__findattr_ex__(name);
		} catch (Exception useReal) {
			sup = null;
		}
		if (sup != null) {
			return sup;
		}
		// Falls back to the alarm property value, converted with Py.java2py, so an unknown name
		// gives its default instead of an attribute error.
		Object val = getOrDefault(findOrMakeProperty(name));
		return Py.java2py(val);
	}

	@Override
	public void __setattr__(String name, PyObject value) {
		// Stores the converted Java value under an Object-typed property named exactly as given,
		// with no coercion to a known property's type.
		Object javaValue = value.__tojava__(Object.class);
		set(new PropertyValue(new BasicProperty(name, Object.class), javaValue));
	}

	@Override
	public void __setitem__(PyObject key, PyObject value) {
		__setattr__(key.toString(), value);
	}

	@Override
	public void __delitem__(PyObject key) {
		remove(new BasicProperty<Object>(key.toString(), Object.class));
	}

	protected Object getJavaProxy() {
		return null;
	}
}
