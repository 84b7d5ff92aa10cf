package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Countable;
import com.garvozo.ignition.common.config.Extendable;
import com.garvozo.ignition.common.config.Intersectable;
import com.garvozo.ignition.common.config.Mergable;

import java.io.Serializable;
import java.util.List;

/**
 * The basic interface common to all Alarm Configurations.
 */
public interface AlarmConfiguration extends Serializable, Countable, Mergable<AlarmConfiguration>, Extendable<AlarmConfiguration>, Intersectable<AlarmConfiguration> {

	/**
	 * Get the alarm definitions within this configuration.
	 * @return the list of defs
	 */
	List<AlarmDefinition> getDefinitions();

	/**
	 * Get an alarm defintiion by name.
	 * @param name the name to query for
	 * @return the  alarm definition, or null if not found
	 */
	AlarmDefinition get(String name);

	/**
	 * Add a definition.
	 * @param definition the definition
	 */
	void add(AlarmDefinition definition);

	/**
	 * Remove a definition from the configuration
	 * @param name the name of the def.
	 */
	void remove(String name);

	/**
	 * Test if an alarm has been configured.
	 * @param name the name of the alarm
	 * @return true if it exists, false otherwise.
	 */
	boolean contains(String name);

	/**
	 * True if this property's value has been overridden here. For an inherited property, this will be true only if
	 * somewhere down in the hierarchy the property has been explicitly changed to the current value. If an inherited
	 * property is only pointing through to the inherited value, it will not be overridden.
	 * @param definition the def to test
	 * @return true if it's overridden.
	 */
	boolean isOverridden(AlarmDefinition definition);

	/**
	 * True if a property is being pulled from the parent object - i.e. "virtual" AND it actually exists. This only
	 * refers to the physical / definitional nature of the property.
	 * @param definition the def to test
	 * @return true if inherited.
	 */
	boolean isInherited(AlarmDefinition definition);

	/**
	 * Create a new child for this configuration, which is inherited from it. Only overrides
	 * will be stored in the child configuration.
	 * @return the extended definition
	 */
	@Override
	default AlarmConfiguration newExtension() {
		// The child starts with an empty local config, so until something is overridden it reports
		// the parent's definitions.
		return new ExtendedAlarmConfiguration(new BasicAlarmConfiguration(), this);
	}

	/**
	 * Extend a parent configuration.
	 * @param parent the parent object to extend from.
	 * @return the new extended configuration.
	 */
	@Override
	default AlarmConfiguration extend(AlarmConfiguration parent) {
		// A null parent returns this config itself, not a copy.
		return parent == null ? this : new ExtendedAlarmConfiguration(this, parent);
	}

	/**
	 * Get only the local "changes" that have been made here.
	 * @return the localized changes.
	 */
	@Override
	default AlarmConfiguration getExtension() {
		BasicAlarmConfiguration ret = new BasicAlarmConfiguration();
		for (AlarmDefinition d : getDefinitions()) {
			// Keeps definitions that are local, plus inherited ones that were overridden;
			// inherited pass-throughs are dropped.
			if (!isInherited(d) || isOverridden(d)) {
				ret.add(d);
			}
		}
		return ret;
	}

	@Override
	default AlarmConfiguration intersect(List<AlarmConfiguration> values) {
		return new IntersectedAlarmConfiguration(values);
	}

	/**
	 * Merge in the given config into this one.
	 */
	@Override
	default void merge(AlarmConfiguration other, boolean localOnly) {
		for (AlarmDefinition d : other.getDefinitions()) {
			// With localOnly set, inherited definitions are merged only when overridden; without
			// it every definition is merged.
			if (!localOnly || other.isOverridden(d) || !other.isInherited(d)) {
				AlarmDefinition def = get(d.getName());
				if (def != null) {
					// An existing definition of the same name is merged in place; an unknown name
					// adds the other config's instance itself.
					def.merge(d, localOnly);
				} else {
					add(d);
				}
			}
		}

		// One more catch, if the other config is a DiffObject, we need to ensure that any removed items should be removed
		if (other instanceof AlarmConfigurationDiff) {
			AlarmConfigurationDiff diff = (AlarmConfigurationDiff) other;
			for (String s : diff.getRemoved()) {
				remove(s);
			}
		}

	}

}
