/*
 * Declares the fixed set of alarm mode settings as typed constants, each with a name, value type
 * and default, and builds from them a set of all those settings except the mode selector. The
 * static block calls values() to gather the constants and runs after they are assigned, because
 * Java runs static initializers in textual order. Only the mode selector is built with a
 * display-name key, so the other constants report a null display name. Every constant shares one
 * category key and a null description.
 */
package com.garvozo.ignition.common.alarming.config;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.Set;

public class AlarmModeProperties<T> extends WellKnownAlarmProperties<T> {

    private static final long serialVersionUID = -6919680828434447455L;

    public static final AlarmModeProperties<Double> SetpointA =
            new AlarmModeProperties<>("setpointA", Double.class, 0D);

    public static final AlarmModeProperties<Double> SetpointB =
            new AlarmModeProperties<>(
                    "setpointB",
                    Double.class,
                    0D
            );

    public static final AlarmModeProperties<Boolean> InclusiveA =
            new AlarmModeProperties<>("inclusiveA", Boolean.class, true);

    public static final AlarmModeProperties<Boolean> InclusiveB =
            new AlarmModeProperties<>("inclusiveB", Boolean.class, true);

    public static final AlarmModeProperties<Boolean> BitOnZero =
            new AlarmModeProperties<>("bitOnZero", Boolean.class, false);

    public static final AlarmModeProperties<Integer> BitPosition =
            new AlarmModeProperties<>("bitPosition", Integer.class, 0);

    public static final AlarmModeProperties<Boolean> ActiveCondition =
            new AlarmModeProperties<>("activeCondition", Boolean.class, false);

    public static final AlarmModeProperties<Boolean> AnyChange =
            new AlarmModeProperties<>("anyChange", Boolean.class, false);

    public static final AlarmModeProperties<Boolean> OnEachEvaluation =
            new AlarmModeProperties<>("onEachEvaluation", Boolean.class, false);

    /**
     * The only constant created through the five-argument constructor, so the only one with a
     * display name; its default mode is Equality and its last flag is false.
     */
    public static final AlarmModeProperties<AlarmMode> Mode =
            new AlarmModeProperties<>(
                    "mode",
                    "AlarmModeProperties.mode",
                    AlarmMode.class,
                    AlarmMode.Equality, false
            );

    private LocalizedString displayName = null;
    public static final Set<Property<?>> MODE_PROPERTIES;

    static {
        // Placed after every constant declaration so that, when this block runs, each constant is
        // already assigned.
        MODE_PROPERTIES = Sets.newHashSet(values());
        //Remove "Mode"
        MODE_PROPERTIES.remove(AlarmModeProperties.Mode);
    }

    public AlarmModeProperties(String simpleName, String displayNameKey, Class<T> dtype, T defaultVal,
                               boolean rel9property) {
        this(simpleName, dtype, defaultVal, rel9property);
        // Assigned after the delegated constructor returns, so the field's null initializer, which
        // runs inside that constructor, can't overwrite it; a null key leaves the display name
        // null.
        this.displayName = (displayNameKey == null ? null : new LocalizedString(displayNameKey));
    }

    public AlarmModeProperties(String simpleName, Class<T> dtype, T defaultVal, boolean rel9property) {
        super(simpleName, dtype, defaultVal, rel9property);
    }

    public AlarmModeProperties(String simpleName, Class<T> dtype, T defaultVal) {
        super(simpleName, dtype, defaultVal);
    }

    @Override
    public String getName() {
        return this.name();
    }

    @Override
    public LocalizedString getDisplayName() {
        return displayName;
    }

    @Override
    public LocalizedString getCategory() {
        // A new LocalizedString is built on each call, with the same key for every constant.
        return new LocalizedString("enums.AlarmModeProperties.Category");
    }

    @Override
    public LocalizedString getDescription() {
        return null;
    }

    public static Property<?>[] values() {
        return values(AlarmModeProperties.class);
    }
}
