/*
 * Converts legacy per-state alarm settings and a shared map of tag properties into alarm
 * definitions, wrapped in a BasicAlarmConfiguration. createFrom rejects empty state lists and then
 * calls buildDefinitions, which reads the alert mode from the shared map and returns null when it
 * is missing or Off. Digital mode yields one definition built from the first state, and any other
 * mode yields one definition per state. Both builders call configureBaseAlarm to copy the name,
 * delay, priority and shared alert settings, and validate then strips the legacy send-clear flag
 * from any-change alarms.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.sqltags.model.AlarmState;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AlertAckMode;
import com.garvozo.ignition.common.sqltags.model.types.AlertMessageMode;
import com.garvozo.ignition.common.sqltags.model.types.AlertMode;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LegacyAlarmUpgrader {

    Map<TagProp, Object> properties;
    List<AlarmState> states;

    private LegacyAlarmUpgrader(Map<TagProp, Object> sharedProperties, List<AlarmState> states) {
        // A null shared map becomes an empty one so configureBaseAlarm can call containsKey
        // freely; states is kept as given, relying on createFrom having rejected null or empty
        // lists.
        properties = sharedProperties == null ? new HashMap<>() : sharedProperties;
        this.states = states;
    }

    public static AlarmConfiguration createFrom(Map<TagProp, Object> sharedProperties, List<AlarmState> states) {

        // Returning early here also protects buildDigitalDefinitions, which reads states.get(0).
        if (states == null || states.size() == 0)
            return null;

        List<AlarmDefinition> defs = new LegacyAlarmUpgrader(sharedProperties, states).buildDefinitions();
        // A null from buildDefinitions (alert mode Off or unreadable) gives no configuration
        // rather than an empty one.
        return defs == null ? null : new BasicAlarmConfiguration(defs);
    }

    public List<AlarmDefinition> buildDefinitions() {

        Object alertModeRaw = properties.get(TagProp.AlertMode);

        // A missing alert mode counts as Off, so the result is null, not an empty list.
        if (alertModeRaw == null)
            alertModeRaw = AlertMode.Off;

        AlertMode mode = TypeUtilities.coerceGeneric(alertModeRaw, AlertMode.class);
        if (mode == null || mode == AlertMode.Off)
            return null;

        List<AlarmDefinition> ret;

        if (mode == AlertMode.Digital) {
            ret = buildDigitalDefinitions();
        } else {
            ret = buildAnalogDefinitions();
        }

        // Runs after either builder so it sees any-change alarms from both paths.
        validate(ret);
        return ret;
    }

    /**
     * Builds a single definition from the first state; more than one state results in an inequality alarm.
     */
    protected List<AlarmDefinition> buildDigitalDefinitions() {

        BasicAlarmDefinition newDef = new BasicAlarmDefinition();
        AlarmState firstState = states.get(0);

        // One state gives AnyChange or Equality; two or more give a single Inequality definition,
        // and only the first state's limits are read, so three digital states still produce one
        // definition.
        AlarmMode mode = states.size() == 1 ? (firstState.isAnyChange() ? AlarmMode.AnyChange : AlarmMode.Equality)
                : AlarmMode.Inequality;

        configureBaseAlarm(newDef, firstState);

        newDef.set(AlarmModeProperties.Mode, mode);

        if (mode == AlarmMode.Equality) {
            newDef.set(AlarmModeProperties.SetpointA, firstState.getLoLimit());
        } else if (mode == AlarmMode.Inequality) {
            // An unbounded low limit means the state is defined by its high limit, which then
            // becomes the setpoint.
            newDef.set(AlarmModeProperties.SetpointA,
                    (firstState.isLoInfinite()) ? firstState.getHiLimit() : firstState.getLoLimit());
        }

        // Arrays.asList gives a fixed-size list, so callers cannot add to the digital result.
        return Arrays.asList(newDef);
    }

    protected List<AlarmDefinition> buildAnalogDefinitions() {
        List<AlarmDefinition> ret = new ArrayList<AlarmDefinition>();

        for (AlarmState state : states) {

            BasicAlarmDefinition def = new BasicAlarmDefinition();
            configureBaseAlarm(def, state);


            boolean lowInfinite = state.isLoInfinite();
            boolean highInfinite = state.isHiInfinite();


            Object setpointA = null, setpointB = null;
            boolean inclusiveA = true, inclusiveB = true;
            AlarmMode mode;

            // Four cases: both limits finite gives BetweenValues over lo..hi; both infinite gives
            // BetweenValues from negative to positive infinity; only low infinite gives BelowValue
            // on the high limit; only high infinite gives AboveValue on the low limit. Example: lo
            // 10 finite, hi infinite gives AboveValue with SetpointA 10.
            if ((lowInfinite && highInfinite) || (!lowInfinite && !highInfinite)) {
                // EITHER they are both infinite, or neither of them are
                mode = AlarmMode.BetweenValues;

                if (lowInfinite) {
                    setpointA = Double.NEGATIVE_INFINITY;
                    setpointB = Double.POSITIVE_INFINITY;
                } else {
                    // A driven limit becomes a tag binding on that limit's path instead of a fixed
                    // number.
                    if (state.isLoDriven())
                        setpointA = new BoundAlarmProperty(state.getLoTagPath(), BoundAlarmProperty.BindType.Tag);
                    else
                        setpointA = state.getLoLimit();
                    // Inclusive is the inverse of the legacy exclusive flag for the same limit.
                    inclusiveA = !state.isLoExclusive();

                    if (state.isHiDriven())
                        setpointB = new BoundAlarmProperty(state.getHiTagPath(), BoundAlarmProperty.BindType.Tag);
                    else
                        setpointB = state.getHiLimit();
                    inclusiveB = !state.isHiExclusive();
                }
            } else {
                if (lowInfinite) {
                    if (state.isHiDriven())
                        setpointA = new BoundAlarmProperty(state.getHiTagPath(), BoundAlarmProperty.BindType.Tag);
                    else
                        setpointA = state.getHiLimit();
                    // In BelowValue the high limit fills SetpointA, so its exclusivity sets
                    // InclusiveA.
                    inclusiveA = !state.isHiExclusive();

                    mode = AlarmMode.BelowValue;
                } else {
                    if (state.isLoDriven())
                        setpointA = new BoundAlarmProperty(state.getLoTagPath(), BoundAlarmProperty.BindType.Tag);
                    else
                        setpointA = state.getLoLimit();
                    inclusiveA = !state.isLoExclusive();

                    mode = AlarmMode.AboveValue;
                }
            }

            // set setpoints

            def.set(AlarmModeProperties.Mode, mode);
            // SetpointB is only assigned in BetweenValues, so AboveValue and BelowValue
            // definitions carry no SetpointB or InclusiveB.
            if (setpointA != null) {
                def.set(new PropertyValue(AlarmModeProperties.SetpointA, setpointA));
                def.set(AlarmModeProperties.InclusiveA, inclusiveA);
            }

            if (setpointB != null) {
                def.set(new PropertyValue(AlarmModeProperties.SetpointB, setpointB));
                def.set(AlarmModeProperties.InclusiveB, inclusiveB);
            }

            // The any-change flag is stored alongside the mode; validate checks this flag as well
            // as the mode.
            if (state.isAnyChange())
                def.set(AlarmModeProperties.AnyChange, true);

            ret.add(def);
        }

        return ret;
    }


    protected void configureBaseAlarm(AlarmDefinition def, AlarmState state) {
        def.setName(state.getName());

        // A zero or negative deadband leaves the on-delay unset; otherwise the deadband is turned
        // into milliseconds and divided by 1000, so 2500 ms becomes 2.5 seconds.
        if (state.getTimeDeadband() > 0)
            def.set(CommonAlarmProperties.TimeOnDelaySeconds,
                    TypeUtilities.toDouble(TimeUnits.toMillis(state.getTimeDeadband(), state.getTimeDeadbandUnits()))
                            / 1000);

        // Severity maps to priority through its integer value.
        def.set(CommonAlarmProperties.Priority, AlarmPriority.fromIntValue(state.getSeverity().getIntValue()));

        // Only an explicit false records LegacySendClear; true or absent leaves the property
        // unset.
        if (properties.containsKey(TagProp.AlertSendClear) &&
                Boolean.FALSE.equals(TypeUtilities.toBool((properties.get(TagProp.AlertSendClear))))) {
            def.set(CommonAlarmProperties.LegacySendClear, false);
        }

        // Shared settings are copied only when present, so unset keys keep their defaults, and
        // every definition gets the same values.
        if (properties.containsKey(TagProp.AlertAckMode))
            def.set(CommonAlarmProperties.AckMode,
                    TypeUtilities.coerceGeneric(properties.get(TagProp.AlertAckMode), AlertAckMode.class));

        if (properties.containsKey(TagProp.AlertDisplayPath))
            def.set(CommonAlarmProperties.DisplayPath,
                    TypeUtilities.toString(properties.get(TagProp.AlertDisplayPath)));

        if (properties.containsKey(TagProp.AlertDeadband))
            def.set(CommonAlarmProperties.Deadband, TypeUtilities.toDouble(properties.get(TagProp.AlertDeadband)));

        if (properties.containsKey(TagProp.AlertTimestampSource))
            def.set(CommonAlarmProperties.TimestampSource_2,
                    TypeUtilities.coerceGeneric(properties.get(TagProp.AlertTimestampSource), TimestampSource.class));

        if (properties.containsKey(TagProp.AlertNotes))
            def.set(CommonAlarmProperties.Notes, TypeUtilities.toString(properties.get(TagProp.AlertNotes)));

        if (properties.containsKey(TagProp.AlertMessageMode)) {
            AlertMessageMode msgMode = TypeUtilities.coerceGeneric(properties.get(TagProp.AlertMessageMode),
                    AlertMessageMode.class);

            // Only Custom mode adds the subject and message, stored as ad hoc string properties;
            // other message modes add nothing.
            if (msgMode == AlertMessageMode.Custom) {
                def.set(new BasicProperty("CustomEmailSubject", String.class),
                        TypeUtilities.toString(properties.get(TagProp.AlertMessageSubject)));
                def.set(new BasicProperty("CustomEmailMessage", String.class),
                        TypeUtilities.toString(properties.get(TagProp.AlertMessage)));
            }
        }
    }

    /*
     * Removes the legacy Send Clear value from any-change alarms
     */
    protected void validate(List<AlarmDefinition> defs) {
        if (defs == null)
            return;

        for (AlarmDefinition def : defs) {
            // A definition is skipped unless its mode is AnyChange or its any-change flag is set.
            if (def.getOrDefault(AlarmModeProperties.Mode) != AlarmMode.AnyChange &&
                    !def.getOrDefault(AlarmModeProperties.AnyChange))
                continue;

            def.remove(CommonAlarmProperties.LegacySendClear);
        }
    }
}
