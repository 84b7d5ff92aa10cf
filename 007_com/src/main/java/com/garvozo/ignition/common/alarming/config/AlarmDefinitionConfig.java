package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySetConfig;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.config.PropertyValue;

/**
 * This is the Alarm property configuration object. It provides encapsulation on a given AlarmDefinition; it contains a
 * reference to the original object, and an AlarmDefinitionDiff instance. Any changes represented by this object are
 * stored in the diff object.
 */
public class AlarmDefinitionConfig extends PropertySetConfig implements AlarmDefinition {

	public AlarmDefinitionConfig(AlarmDefinition source, AlarmDefinitionDiff diff) {
		super(source, diff);
	}

	@Override
	protected PropertySetDiff createDiff() {
		return new AlarmDefinitionDiff(getName());
	}

	@Override
	public AlarmDefinition getSource() {
		return (AlarmDefinition)source;
	}

	@Override
	public AlarmDefinitionDiff getEdit() {
		// The cast holds as long as the edit is an AlarmDefinitionDiff, as the constructor and
		// createDiff provide.
		return (AlarmDefinitionDiff)super.getEdit();
	}

	@Override
	public String getName() {
		return get(CommonAlarmProperties.Name);
	}

	@Override
	public void setName(String name) {
		set(CommonAlarmProperties.Name, name);
	}

	@Override
	public boolean isPropertyBound(Property<?> prop) {
		return getBoundProperty(prop) != null;
	}

	@Override
	public void setBoundProperty(Property<?> property, BoundAlarmProperty value) {
		set(new PropertyValue(property, value));
	}

	@Override
	public BoundAlarmProperty getBoundProperty(Property<?> property) {
		// A removal in the edit hides the binding; a modified entry takes precedence; only
		// otherwise does the source binding apply.
		if (getEdit().isRemoved(property)) {
			return null;
		} else if (getEdit().isModified(property)) {
			return getEdit().getBoundProperty(property);
		}

		return getSource().getBoundProperty(property);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (this == obj) return true;
		// Identity on both source and edit counts as equal without comparing values; anything else
		// falls back to value comparison.
		if ((!(obj instanceof AlarmDefinitionConfig) || ((AlarmDefinitionConfig)obj).source != this.source || ((AlarmDefinitionConfig)obj).edit != this.edit)) {
			return super.equals(obj); // Compare by value!
		}
		return true;
	}
}
