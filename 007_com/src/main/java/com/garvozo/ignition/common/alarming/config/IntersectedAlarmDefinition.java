/*
 * Wraps a list of same-named alarm definitions as one definition. Reads show only the property
 * values on which every member agrees, and writes change every member. The constructor computes
 * that common view once into a private BasicAlarmDefinition. Getters read only that model, while
 * setters, removals and merges update the model and each wrapped definition in turn.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class IntersectedAlarmDefinition implements AlarmDefinition {

	List<AlarmDefinition> alarms;
	BasicAlarmDefinition model;
	
	public IntersectedAlarmDefinition(List<AlarmDefinition> alarms) {
		model = new BasicAlarmDefinition();

		// The list must be non-empty. Only properties present on the first definition are
		// candidates for the common view.
		AlarmDefinition d = alarms.get(0);

		String name = d.getName();
		for (PropertyValue p : d) {
			Property<?> key = p.getProperty();
			boolean ok = true;

			Object base = d.get(key);
			for (int i = 1; i < alarms.size(); i++) {
				Object other = alarms.get(i).get(key);
				// A property is kept only if every other definition returns an equal value for it.
				// For example, if A and B both have Priority=High but Deadband 1 and 2, only
				// Priority=High reaches the model.
				if(!TypeUtilities.equals(base, other)) {
					ok = false;
					break;
				}
			}

			if (ok) {
				model.setDirect(key, base);	
			}
		}

		// The name survives only if all names match ignoring case; otherwise the model's name
		// becomes the empty string.
		for (int i = 1; i < alarms.size(); i++) {
			String other = alarms.get(i).getName();
			if (!TypeUtilities.equalsIgnoreCase(name, other)) {
				name = "";
				break;
			}
		}
		model.setName(name);
		
		// The list is assigned last, so the null checks in the set overloads treat the object as
		// still under construction until this point.
		this.alarms = alarms;
	}

	@Override
	public <T> void set(Property<T> prop, T value) {
		if (alarms == null) {
			return; // ignore setting anything at the same time as construction
		}
		
		// The model is updated too, so later reads see the value now shared by all members.
		model.set(prop, value);
		for (AlarmDefinition d : alarms) {
			d.set(prop, value);
		}
	}

	@Override
	public void set(PropertyValue propValue) {
		if (alarms == null) {
			return; // ignore setting anything at the same time as construction
		}
		
		model.set(propValue);
		for (AlarmDefinition d : alarms) {
			d.set(propValue);
		}
	}

	@Override
	public String getName() {
		return model.getName();
	}

	@Override
	public void setName(String name) {
		model.setName(name);
		for (AlarmDefinition d : alarms) {
			d.setName(name);
		}
	}

	@Override
	public boolean isPropertyBound(Property<?> prop) {
		// Binding state comes from the model alone, which reflects only bindings written through
		// this wrapper.
		return model.isPropertyBound(prop);
	}

	@Override
	public void setBoundProperty(Property<?> property, BoundAlarmProperty value) {
		model.setBoundProperty(property, value);
		for (AlarmDefinition d : alarms) {
			d.setBoundProperty(property, value);
		}
	}

	@Override
	public BoundAlarmProperty getBoundProperty(Property<?> property) {
		return model.getBoundProperty(property);
	}

	@Override
	public <T> T get(Property<T> prop) {
		return model.get(prop);
	}

	@Override
	public void remove(Property<?> prop) {
		model.remove(prop);
		for (AlarmDefinition d : alarms) {
			d.remove(prop);
		}
	}

	@Override
	public <T> T getOrDefault(Property<T> prop) {
		return model.getOrDefault(prop);
	}

	@Override
	public <T> T getOrElse(Property<T> property, T value) {
		return model.getOrElse(property, value);
	}

	@Override
	public Collection<Property<?>> getProperties() {
		return model.getProperties();
	}

	@Override
	public List<PropertyValue> getValues() {
		return model.getValues();
	}

	@Override
	public boolean contains(Property<?> prop) {
		return model.contains(prop);
	}

	@Override
	public int getCount() {
		return model.getCount();
	}

	@Override
	public Iterator<PropertyValue> iterator() {
		return model.iterator();
	}

	@Override
	public boolean isExtended(Property<?> prop) {
		return model.isExtended(prop);
	}

	@Override
	public boolean isInherited(Property<?> prop) {
		return model.isInherited(prop);
	}

	@Override
	public void merge(PropertySet other) {
		model.merge(other);
		for (AlarmDefinition d : alarms) {
			d.merge(other);
		}
	}

}
