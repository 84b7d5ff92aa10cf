/*
 * Defines the typed alarm properties that configure an AlarmMode, each a static constant with a
 * simple name, a value type and a default. Mode, which selects the alarm mode, is built as not
 * bindable and is the only constant here given a display-name key, so getDisplayName returns null
 * for the others. MODE_PROPERTIES collects every constant that values() finds except Mode, giving
 * the set of setpoint and option properties a mode can use.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.Set;

import org.python.google.common.collect.Sets;

/**
 * The set of {@link com.garvozo.ignition.common.config.Property}s of an alarm that configure
 * its {@link AlarmMode}.
 */
public class AlarmModeProperties<T> extends WellKnownAlarmProperties<T> {
    /**
     * The defaults are 0.0 for the setpoints, true for both inclusive flags, 0 for the bit
     * position and false for the remaining flags.
     */
    public static final AlarmModeProperties<Double> SetpointA = new AlarmModeProperties<Double>("setpointA",Double.class,0.0);
    public static final AlarmModeProperties<Double> SetpointB = new AlarmModeProperties<Double>("setpointB",Double.class,0.0);
    public static final AlarmModeProperties<Boolean> InclusiveA = new AlarmModeProperties<Boolean>("inclusiveA",Boolean.class,true);
    public static final AlarmModeProperties<Boolean> InclusiveB = new AlarmModeProperties<Boolean>("inclusiveB",Boolean.class,true);
    public static final AlarmModeProperties<Boolean> BitOnZero = new AlarmModeProperties<Boolean>("bitOnZero",Boolean.class,false);
    public static final AlarmModeProperties<Integer> BitPosition = new AlarmModeProperties<Integer>("bitPosition",Integer.class,0);
    public static final AlarmModeProperties<Boolean> ActiveCondition = new AlarmModeProperties<Boolean>("activeCondition",Boolean.class,false);
    public static final AlarmModeProperties<Boolean> AnyChange = new AlarmModeProperties<Boolean>("anyChange",Boolean.class,false);
    /**
     * The default mode is Equality, and the display-name key matches the key pattern AlarmMode
     * builds for its properties.
     */
    public static final AlarmModeProperties<AlarmMode> Mode = new AlarmModeProperties<AlarmMode>("mode","AlarmModeProperties.mode",AlarmMode.class,AlarmMode.Equality,false);

    private LocalizedString displayName = null;

    public AlarmModeProperties(String simpleName, String displayNameKey, Class<T> dtype, T defaultVal,boolean bindable) {
        this(simpleName, dtype, defaultVal, bindable);
        // A null key leaves the display name null, the same as the shorter constructors.
        this.displayName = displayNameKey == null ? null : new LocalizedString(displayNameKey);
    }

    public AlarmModeProperties(String simpleName, Class<T> dtype, T defaultVal,boolean bindable) {
        super(simpleName, dtype, defaultVal,bindable);
    }

    public AlarmModeProperties(String simpleName, Class<T> dtype, T defaultVal) {
        super(simpleName, dtype, defaultVal);
    }

    public String getName() {
        return name();
    }

    public LocalizedString getDisplayName() {
        return displayName;
    }

    public LocalizedString getCategory() {
        // Every property in this class reports the same category key, built fresh on each call.
        return new LocalizedString("enums.AlarmModeProperties.Category");
    }

    public LocalizedString getDescription() {
        return null;
    }

    /**
     * This delegates to the superclass helper with this class, so the result depends on the
     * constants declared above.
     */
    static public Property<?>[] values() {
        return values(AlarmModeProperties.class);
    }

    /**
     * Static fields initialize in the order they are written, so the constants above already exist
     * when values() runs here.
     */
    public static final Set<Property<?>> MODE_PROPERTIES = Sets.newHashSet(values());

    static {
        // Mode chooses the mode itself and is not a setting of any mode, so it is dropped from the
        // set.
        MODE_PROPERTIES.remove(Mode);
    }
}
