/*
 * Converts legacy tag alert settings into alarm definitions. It uses a set of tag properties
 * shared by all states, plus a list of alarm states with limits, severity and deadband. A private
 * instance holds those inputs for one conversion, started from createFrom(). buildDefinitions()
 * picks the path: with no states, parent definitions are extended by a definition built from the
 * shared properties. Otherwise the AlertMode property selects a digital build, giving one
 * definition, or an analog build, giving one per state. Parent definitions not replaced by a
 * same-named local one are copied and disabled. configureBaseAlarm() fills the fields common to
 * every path, and validate() makes a final pass over the result.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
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
	
	PropertySet properties;
	List<AlarmState> states;
	AlarmConfiguration parentConfig;
	
	private LegacyAlarmUpgrader(PropertySet sharedProperties, List<AlarmState> states, AlarmConfiguration parentConfig) {
		// An absent shared set becomes empty, so configureBaseAlarm can query it without null
		// checks.
		this.properties = sharedProperties == null ? new BasicPropertySet() : sharedProperties;
		this.states = states;
		this.parentConfig = parentConfig;
	}
	
	public static AlarmConfiguration createFrom(PropertySet sharedProperties, List<AlarmState> states) {
		return createFrom(sharedProperties, states, null);
	}
	
	public static AlarmConfiguration createFrom(PropertySet sharedProperties, List<AlarmState> states, AlarmConfiguration parentConfig) {
		List<AlarmDefinition> defs = new LegacyAlarmUpgrader(sharedProperties, states, parentConfig).buildDefinitions();
		// A null list, meaning alerting is off, yields no configuration at all. An empty list
		// still yields an empty configuration.
		return (defs == null) ? null : new BasicAlarmConfiguration(defs);
	}
	
	public List<AlarmDefinition> buildDefinitions() {
		List<AlarmDefinition> ret = new ArrayList<AlarmDefinition>();
		
		// With no states and no parent configuration, the result stays an empty list.
		if (states == null || states.size() == 0) {
			if (parentConfig != null) {
				// no local states: each parent definition is extended by a shared definition
				// built from the shared properties only
				BasicAlarmDefinition sharedDef = new BasicAlarmDefinition();
				// One shared definition, with no state-specific name, severity or deadband,
				// becomes the local layer under every parent definition.
				configureBaseAlarm(sharedDef, null);
				for (AlarmDefinition def : parentConfig.getDefinitions()) {
					ret.add(new ExtendedAlarmDefinition(sharedDef, def));
				}	
			}
			
		} else {
			// Parent definitions are keyed by their exact name, so only local definitions with a
			// case-identical name replace them. Among duplicate parent names, the last one wins.
			Map<String, AlarmDefinition> parentDefs = new HashMap<String, AlarmDefinition>();
			if (parentConfig != null) {
				for (AlarmDefinition def : parentConfig.getDefinitions()) {
					parentDefs.put(def.getName(), def);
				}
			}
			
			// A missing alert mode counts as Off, and a value that cannot be coerced also leads to
			// the null return below.
			Object alertModeRaw = properties.get(TagProp.AlertMode);
			if (alertModeRaw == null) {
				alertModeRaw = AlertMode.Off;
			}

			AlertMode mode = TypeUtilities.coerceGeneric(alertModeRaw, AlertMode.class);
			if (mode == null || mode == AlertMode.Off) {
				return null;
				
			} else {
				List<AlarmDefinition> localDefs;
				if (mode == AlertMode.Digital) {
					localDefs = buildDigitalDefinitions();
				} else {
					localDefs = buildAnalogDefinitions();
				}
				
				for (AlarmDefinition d : localDefs) {
					parentDefs.remove(d.getName());
					ret.add(d);
				}

				// now that all of the local unique definitions have been added, anything that's left over 
				// gets added in and disabled
				for (AlarmDefinition d : parentDefs.values()) {
					// Leftover parent definitions are copied before being disabled, so the parent
					// configuration's own objects are not modified.
					AlarmDefinition newParent = new BasicAlarmDefinition(d);
					newParent.set(CommonAlarmProperties.Enabled, Boolean.FALSE);
					ret.add(newParent);
				}
			}
		}
		
		validate(ret);
		return ret;
	}
	
	protected List<AlarmDefinition> buildDigitalDefinitions() {
		BasicAlarmDefinition newDef = new BasicAlarmDefinition();
		
		// The digital path takes its name, severity and deadband from the first state only.
		AlarmState state1 = states.get(0);
		
		// One state gives AnyChange or Equality; two or more states give Inequality.
		AlarmMode mode = (states.size() == 1) 
				? (state1.isAnyChange() ? AlarmMode.AnyChange : AlarmMode.Equality)
				: AlarmMode.Inequality;
				
		configureBaseAlarm(newDef, state1);
		newDef.set(AlarmModeProperties.Mode, mode);
		
		if (mode == AlarmMode.Equality) {
			newDef.set(AlarmModeProperties.SetpointA, state1.getLoLimit());
		} else if (mode == AlarmMode.Inequality) {
			// For Inequality, the setpoint is the high limit when the low end is infinite,
			// otherwise the low limit.
			newDef.set(AlarmModeProperties.SetpointA, state1.isLoInfinite() ? state1.getHiLimit() : state1.getLoLimit());
		}
		

		return Arrays.asList(newDef);
	}
	
	protected List<AlarmDefinition> buildAnalogDefinitions() {
		List<AlarmDefinition> ret = new ArrayList<AlarmDefinition>();
		
		for (AlarmState state : states) {
			BasicAlarmDefinition def = new BasicAlarmDefinition();
			configureBaseAlarm(def, state);
			
			boolean lowInf = state.isLoInfinite();
			boolean highInf = state.isHiInfinite();
			Object setpointA = null;
			Object setpointB = null;
			boolean inclusiveA = true;
			boolean inclusiveB = true;
			AlarmMode mode;
			
			// The mode follows which limits are infinite. Both infinite gives AnyChange with no
			// setpoints, neither gives BetweenValues, an infinite low gives BelowValue on the high
			// limit, and an infinite high gives AboveValue on the low limit. For example, low
			// infinite with an exclusive, fixed high limit of 50 gives BelowValue, SetpointA 50,
			// InclusiveA false.
			if (lowInf && highInf) {
				mode = AlarmMode.AnyChange;
			} else {
				if (!lowInf && !highInf) {
					mode = AlarmMode.BetweenValues;
					
					// A tag-driven limit becomes a tag binding on its path instead of a fixed
					// number.
					if (state.isLoDriven()) {
						setpointA = new BoundAlarmProperty(state.getLoTagPath(), BoundAlarmProperty.BindType.Tag);
					} else {
						setpointA = state.getLoLimit();
					}
					inclusiveA = !state.isLoExclusive();
					
					if (state.isHiDriven()) {
						setpointB = new BoundAlarmProperty(state.getHiTagPath(), BoundAlarmProperty.BindType.Tag);
					} else {
						setpointB = state.getHiLimit();
					}
					inclusiveB = !state.isHiExclusive();

					
				} else if (lowInf) {
					if (state.isHiDriven()) {
						setpointA = new BoundAlarmProperty(state.getHiTagPath(), BoundAlarmProperty.BindType.Tag);
					} else {
						setpointA = state.getHiLimit();
					}
					inclusiveA = !state.isHiExclusive();

					mode = AlarmMode.BelowValue;
					
				} else {
					// only the high limit is infinite
					if (state.isLoDriven()) {
						setpointA = new BoundAlarmProperty(state.getLoTagPath(), BoundAlarmProperty.BindType.Tag);
					} else {
						setpointA = state.getLoLimit();
					}
					inclusiveA = !state.isLoExclusive();
					
					mode = AlarmMode.AboveValue;
					
				}
			}
			
			def.set(AlarmModeProperties.Mode, mode);
	
			if (setpointA != null) {
				// The setpoint may be a number or a BoundAlarmProperty, so it is stored through
				// the PropertyValue overload. Its inclusive flag is written only when a setpoint
				// exists.
				def.set(new PropertyValue(AlarmModeProperties.SetpointA, setpointA));
				def.set(AlarmModeProperties.InclusiveA, inclusiveA);
			}
			
			if (setpointB != null) {
				def.set(new PropertyValue(AlarmModeProperties.SetpointB, setpointB));
				def.set(AlarmModeProperties.InclusiveB, inclusiveB);
			}

			if (state.isAnyChange()) {
				def.set(AlarmModeProperties.AnyChange, true);
			}
			
			ret.add(def);
		}
		
		return ret;
	}
	
	
	/**
	 * With a null state, only the shared tag properties are applied; name, delay and priority are
	 * left unset.
	 */
	protected void configureBaseAlarm(AlarmDefinition def, AlarmState state) {
		if (state != null) {
			def.setName(state.getName());
			
			if (state.getTimeDeadband() > 0) {
				// The deadband is converted to milliseconds in its own units and then to seconds.
				// For example, a span that toMillis gives as 2500 ms is stored as 2.5. Zero or
				// negative deadbands write nothing.
				def.set(CommonAlarmProperties.TimeOnDelaySeconds, TypeUtilities.toDouble(TimeUnits.toMillis(state.getTimeDeadband(), state.getTimeDeadbandUnits())) / 1000.0);
			}
			
			def.set(CommonAlarmProperties.Priority, AlarmPriority.fromIntValue(state.getSeverity().getIntValue()));
		}
		
		// LegacySendClear is written only when the shared property is present and converts to
		// false; true or unconvertible values leave it unset.
		if (properties.contains(TagProp.AlertSendClear) && Boolean.FALSE.equals(TypeUtilities.toBool(properties.get(TagProp.AlertSendClear)))) {
			def.set(CommonAlarmProperties.LegacySendClear, false);
		}
		
		if (properties.contains(TagProp.AlertAckMode)) {
			def.set(CommonAlarmProperties.AckMode, TypeUtilities.coerceGeneric(properties.get(TagProp.AlertAckMode), AlertAckMode.class));	
		}

		if (properties.contains(TagProp.AlertDisplayPath)) {
			def.set(CommonAlarmProperties.DisplayPath, TypeUtilities.toString(properties.get(TagProp.AlertDisplayPath)));
		}

		if (properties.contains(TagProp.AlertDeadband)) {
			def.set(CommonAlarmProperties.Deadband, TypeUtilities.toDouble(properties.get(TagProp.AlertDeadband)));
		}
		
		if (properties.contains(TagProp.AlertTimestampSource)) {
			def.set(CommonAlarmProperties.TimestampSourceProperty, TypeUtilities.coerceGeneric(properties.get(TagProp.AlertTimestampSource), TimestampSource.class));	
		}
		
		if (properties.contains(TagProp.AlertNotes)) {
			def.set(CommonAlarmProperties.Notes, TypeUtilities.toString(properties.get(TagProp.AlertNotes)));
		}
		
		if (properties.contains(TagProp.AlertMessageMode)) {
			AlertMessageMode msgMode = TypeUtilities.coerceGeneric(properties.get(TagProp.AlertMessageMode), AlertMessageMode.class);
			if (msgMode == AlertMessageMode.Custom) {
				// With the Custom message mode, the subject and body are stored under properties
				// created here by name, rather than under well-known properties.
				def.set(new BasicProperty<String>("CustomEmailSubject", String.class), TypeUtilities.toString(properties.get(TagProp.AlertMessageSubject)));
				
				def.set(new BasicProperty<String>("CustomEmailMessage", String.class), TypeUtilities.toString(properties.get(TagProp.AlertMessage)));
			}
		}
		
	}
	
	/**
	 * Strips LegacySendClear from every definition in AnyChange mode, or whose AnyChange flag
	 * reads true, whichever path produced it.
	 */
	protected void validate(List<AlarmDefinition> defs) {
		if (defs == null) {
			return;
		}
		
		for (AlarmDefinition d : defs) {
			if (d.getOrDefault(AlarmModeProperties.Mode) == AlarmMode.AnyChange || 
					d.getNonNull(AlarmModeProperties.AnyChange, false)) {
				
				d.remove(CommonAlarmProperties.LegacySendClear);
			}
		}
	}
}
