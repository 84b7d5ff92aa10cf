/*
 * Layers a local alarm definition over a parent one: reads fall back to the parent when the local
 * side lacks a value, and writes always go to the local side. Name and bound-property lookups
 * follow the same local-first rule.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.Property;

import javax.annotation.Nullable;

public class ExtendedAlarmDefinition extends ExtendedPropertySet implements AlarmDefinition {
	
	protected ExtendedAlarmDefinition(AlarmDefinition local, AlarmDefinition parent) {
		// A null parent becomes an empty BasicAlarmDefinition, so every parent lookup below can
		// run without a null check.
		super(local, parent != null ? parent : new BasicAlarmDefinition());
	}

	@Override
	public AlarmDefinition getLocal() {
		return (AlarmDefinition) super.getLocal();
	}

	@Override
	public AlarmDefinition getParent() {
		return (AlarmDefinition) super.getParent();
	}

	@Override
	public @Nullable String getName() {
		// The name is taken from the local side only when it holds the Name property itself;
		// otherwise the parent's value, or the property default, is used.
		return getLocal().contains(CommonAlarmProperties.Name) ? getLocal().getName() : getParent().getOrDefault(CommonAlarmProperties.Name);
	}

	@Override
	public void setName(String name) {
		getLocal().setName(name);
	}

	@Override
	public boolean isPropertyBound(Property<?> prop) {
		return getLocal().isPropertyBound(prop) || getParent().isPropertyBound(prop);
	}

	@Override
	public void setBoundProperty(Property<?> property, BoundAlarmProperty value) {
		getLocal().setBoundProperty(property, value);
	}

	@Override
	public BoundAlarmProperty getBoundProperty(Property<?> property) {
		
		// Only a local binding hides the parent's binding; an unbound local property falls through
		// to the parent.
		return getLocal().isPropertyBound(property)
				? getLocal().getBoundProperty(property)
				: getParent().getBoundProperty(property);
	}
}
