/*
 * Declares the well-known alarm properties used for alarm mode settings, each a static constant
 * with a name, a value type and a default. The values() list is drawn from
 * WellKnownAlarmProperties, and MODE_PROPERTIES holds those values except Mode.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.Set;

import org.python.google.common.collect.Sets;

/**
 * The alarm properties that configure an alarm's mode.
 */
public class AlarmModeProperties<T> extends WellKnownAlarmProperties<T> {
	private static final long serialVersionUID = -6919680828434447455L;

	public static final AlarmModeProperties<Double> SetpointA = new AlarmModeProperties<>(
			"setpointA", Double.class, 0.0);
	public static final AlarmModeProperties<Double> SetpointB = new AlarmModeProperties<>(
			"setpointB", Double.class, 0.0);
	public static final AlarmModeProperties<Boolean> InclusiveA = new AlarmModeProperties<>(
			"inclusiveA",  Boolean.class, true);
	public static final AlarmModeProperties<Boolean> InclusiveB = new AlarmModeProperties<>(
			"inclusiveB", Boolean.class, true);
	public static final AlarmModeProperties<Boolean> BitOnZero = new AlarmModeProperties<>(
			"bitOnZero", Boolean.class, false);
	public static final AlarmModeProperties<Integer> BitPosition = new AlarmModeProperties<>(
			"bitPosition", Integer.class, 0);
	public static final AlarmModeProperties<Boolean> ActiveCondition = new AlarmModeProperties<>(
			"activeCondition", Boolean.class, false);
	public static final AlarmModeProperties<Boolean> AnyChange = new AlarmModeProperties<>(
			"anyChange", Boolean.class, false);
	public static final AlarmModeProperties<Boolean> OnEachEvaluation = new AlarmModeProperties<>(
			"onEachEvaluation", Boolean.class, false);

	/**
	 * Mode is the only constant given a display-name key and the only one created with bindable
	 * set to false; the others use the three-argument constructor, which leaves bindability to the
	 * superclass.
	 */
	public static final AlarmModeProperties<AlarmMode> Mode = new AlarmModeProperties<>(
			"mode", "AlarmModeProperties.mode", AlarmMode.class, AlarmMode.Equality, false);

	/**
	 * Stays null for constants made without a display-name key, so getDisplayName returns null for
	 * each constant except Mode.
	 */
	private LocalizedString displayName = null;

	// All mode properties except Mode itself.
	public static final Set<Property<?>> MODE_PROPERTIES = Sets.<Property<?>> newHashSet(values());
	static {
		// Removing Mode leaves only the settings that describe the mode's parameters, such as the
		// setpoints and bit options.
		MODE_PROPERTIES.remove(Mode);
	}

	public AlarmModeProperties(String simpleName, String displayNameKey, Class<T> dtype, T defaultVal, boolean bindable) {
		this(simpleName, dtype, defaultVal, bindable);
		displayName = displayNameKey == null ? null : new LocalizedString(displayNameKey);
	}

	public AlarmModeProperties(String simpleName, Class<T> dtype, T defaultVal, boolean bindable) {
		super(simpleName, dtype, defaultVal, bindable);
	}

	public AlarmModeProperties(String simpleName, Class<T> dtype, T defaultVal) {
		super(simpleName, dtype, defaultVal);
	}

	@Override
	public String getName() {
		// Reports name() from WellKnownAlarmProperties as the property name.
		return this.name();
	}

	@Override
	public LocalizedString getDisplayName() {
		return displayName;
	}

	@Override
	public LocalizedString getCategory() {
		// A new LocalizedString is built on each call, so every constant returns the same category
		// key as a separate object.
		return new LocalizedString("enums.AlarmModeProperties.Category");
	}

	@Override
	public LocalizedString getDescription() {
		return null;
	}

	/**
	 * @return all alarm mode properties.
	 */
	public static Property<?>[] values() {
		return WellKnownAlarmProperties.values(AlarmModeProperties.class);
	}
}
