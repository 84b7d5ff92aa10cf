/*
 * Wraps an AlarmEvent so Jython scripts can use it. Every AlarmEvent and property-set method
 * forwards to the wrapped event. The additions are a case-insensitive lookup by property name, a
 * wider property list for that lookup, __len__, and a Python attribute store kept beside the
 * wrapped event rather than inside it.
 */
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.python.core.PyDictionary;
import org.python.core.PyObject;
import org.python.core.PyString;

public class PyAlarmEvent extends PyObject implements AlarmEvent {
	/**
	 * All reads and writes go through this reference, so changes made via set, merge or remove are
	 * visible to every other holder of the same event.
	 */
	private AlarmEvent alarmEvent;

	public static final PyString __doc__ = new PyString("Allows access to data about a single alarm event.");

	public PyAlarmEvent(AlarmEvent event) {
		this.alarmEvent = event;
	}

	@Override
	public String toString() {
		// Uses the name-based lookup, so each value comes from getOrDefault when a listed property
		// matches and from a plain get otherwise.
		return String.format("Event[name=%s, source=%s, priority=%s, desc=%s]", get("name"), get("source"),
				get("priority"), get("desc"));
	}

	@Override
	public <T> T get(Property<T> prop) {
		return alarmEvent.get(prop);
	}

	/**
	 * Matches names ignoring case against the combined property list; for example "PRIORITY" finds
	 * the property named "priority". The collection is a HashSet, so when several properties share
	 * a name that differs only in case, which one matches is not fixed.
	 */
	public Object get(String propertyName) {
		Collection<Property<?>> props = getProperties();
		for (Property<?> property : props) {
			if (property.getName().toLowerCase().equals(propertyName.toLowerCase())) {
				return alarmEvent.getOrDefault(property);
			}
		}
		// An unknown name is read through a throwaway Object-typed property of that name. That
		// lookup finds the value only if the wrapped event's property equality matches it, and it
		// returns null instead of a default.
		return alarmEvent.get(new BasicProperty<Object>(propertyName, Object.class));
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
		// Rebuilt on every call by merging the common alarm property groups with the wrapped
		// event's own properties. Duplicates across groups collapse only where the properties
		// compare equal.
		Collection<Property<?>> props = new HashSet<Property<?>>();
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

	@Override
	public <T> T getOrDefault(Property<T> prop) {
		return alarmEvent.getOrDefault(prop);
	}

	@Override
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

	/**
	 * Reports the wrapped event's getCount, not the size of the broader getProperties collection.
	 */
	public int __len__() {
		return getCount();
	}

	/**
	 * Holds attributes assigned from Python; these never reach the wrapped event's properties.
	 */
	PyDictionary localdict = new PyDictionary();

	/**
	 * Every assignment goes into localdict, so a script cannot change a Java field or property
	 * through attribute syntax.
	 */
	public void __setattr__(String name, PyObject value) {
		PyString pyname = new PyString(name);
		localdict.__setitem__(pyname, value);
	}

	@Override
	public PyObject __findattr_ex__(java.lang.String name) {
		PyString pyname = new PyString(name);
		// Checks localdict first, so an attribute assigned from Python hides any Java member with
		// the same name.
		if (localdict.__contains__(pyname)) {
			return localdict.__getitem__(pyname);
		}
		return super.__findattr_ex__(name);
	}
}
