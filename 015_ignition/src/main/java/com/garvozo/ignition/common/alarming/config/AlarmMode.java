package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.BundleUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * What are we measuring, and how.
 *
 */
public enum AlarmMode {
    /**
     * As in Value == SetpointA
     */
    Equality("single", AlarmModeProperties.SetpointA),
    /**
     * As in Value != SetpointA
     */
    Inequality("single", AlarmModeProperties.SetpointA),
    /**
     * As in Value > SetpointA, or Value >= SetpointA (if SetpointA inclusive)
     */
    AboveValue("single", AlarmModeProperties.SetpointA, AlarmModeProperties.InclusiveA, AlarmModeProperties.AnyChange),
    /**
     * As in Value < SetpointA or Value <= SetpointA (if SetpointA inclusive)
     */
    BelowValue("single", AlarmModeProperties.SetpointA, AlarmModeProperties.InclusiveA, AlarmModeProperties.AnyChange),
    /**
     * As in Value > SetpointA && Value < SetpointB or Value >= SetpointA &&
     * Value <= SetpointB (if both inclusive)
     */
    BetweenValues("dual", AlarmModeProperties.SetpointA, AlarmModeProperties.InclusiveA, AlarmModeProperties.SetpointB,
        AlarmModeProperties.InclusiveB, AlarmModeProperties.AnyChange),
    /**
     * As in Value < SetpointA || Value > SetpointB or Value <= SetpointA ||
     * Value >= SetpointB (if either inclusive)
     */
    OutsideValues("dual", AlarmModeProperties.SetpointA, AlarmModeProperties.InclusiveA, AlarmModeProperties.SetpointB,
        AlarmModeProperties.InclusiveB, AlarmModeProperties.AnyChange),
    /**
     * As in Value > EngLimit
     */
    OutOfEngRange(""),
    /**
     * As in quality not 'good' or 'uncertain'
     */
    BadQuality(""),
    /**
     * Any change in quality or value is a state change
     */
    AnyChange(""),
    /**
     * When a bit goes high or low (configurable) towards alarm
     */
    Bit("", AlarmModeProperties.BitPosition, AlarmModeProperties.BitOnZero),
     /**
     * As in a conditional script or other condition is TRUE for new values
     */
    OnCondition("single", AlarmModeProperties.ActiveCondition),
    /**
     * As in value is true
     */
    WhenTrue(""),
    /**
     * As in value is false
     */
    WhenFalse("");

    private final Collection<AlarmProperty<?>> properties;

    /**
     * Each property gets its own bundle key. For example, SetpointA in "single" gives
     * "AlarmModeProperties.single.SetpointA", with description key
     * "AlarmModeProperties.single.SetpointA.Desc". A blank propKey leaves out the middle part.
     */
    AlarmMode(String propKey, AlarmModeProperties<?>... properties) {
        ArrayList<AlarmProperty<?>> ourProps = new ArrayList<>();
        if (properties != null) {
            for (AlarmModeProperties<?> p : properties) {
                String key = "AlarmModeProperties." + (StringUtils.isBlank(propKey) ? "" : (propKey + ".")) + p.name();
                BasicAlarmProperty<?> ours = new BasicAlarmProperty<>(p, key);
                ours.setDescKey(key + ".Desc");
                ourProps.add(ours);
            }
        }

        this.properties = ourProps;
    }

    @SuppressWarnings("unused")
    public Collection<AlarmProperty<?>> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // The display text comes from the resource bundle, so name() is the only stable identifier
        // for a mode.
        return BundleUtil.get().getStringLenient("enums.AlarmMode." + name());
    }

}
