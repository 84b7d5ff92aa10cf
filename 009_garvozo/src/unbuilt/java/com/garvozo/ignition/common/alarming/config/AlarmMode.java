/*
 * Lists the alarm modes, each carrying the properties that configure it. For every listed
 * AlarmModeProperties constant, the constructor builds a BasicAlarmProperty with a resource key
 * made from the mode's group key and the property's name, plus a description key with ".Desc"
 * appended. Modes that list no properties get an empty collection.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.BundleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum AlarmMode {
    Equality("single", AlarmModeProperties.SetpointA),
    Inequality("single", AlarmModeProperties.SetpointA),
    AboveValue("single",AlarmModeProperties.SetpointA,AlarmModeProperties.InclusiveA,AlarmModeProperties.AnyChange),
    BelowValue("single",AlarmModeProperties.SetpointA,AlarmModeProperties.InclusiveA,AlarmModeProperties.AnyChange),
    BetweenValues("dual",AlarmModeProperties.SetpointA,AlarmModeProperties.InclusiveA,AlarmModeProperties.SetpointB,AlarmModeProperties.InclusiveB,AlarmModeProperties.AnyChange),
    OutsideValues("dual", AlarmModeProperties.SetpointA,AlarmModeProperties.InclusiveA,AlarmModeProperties.SetpointB,AlarmModeProperties.InclusiveB,AlarmModeProperties.AnyChange),
    OutOfEngRange(""),
    BadQuality(""),
    AnyChange(""),
    Bit("", AlarmModeProperties.BitPosition,AlarmModeProperties.BitOnZero),
    OnCondition("single", AlarmModeProperties.ActiveCondition),
    ;

    private Collection<AlarmProperty<?>> properties;
    AlarmMode(String propKey, AlarmModeProperties ...properties){
        List<AlarmProperty<?>> ourProps = new ArrayList<AlarmProperty<?>>();
        // Varargs arrive as an empty array when none are listed, so this check only matters if
        // null is passed explicitly.
        if(properties!=null){
            for(AlarmModeProperties p : properties){
                // A blank group key drops its segment. For example, a "single" mode gives
                // "AlarmModeProperties.single." plus the name, while Bit gives
                // "AlarmModeProperties." plus the name.
                String key = "AlarmModeProperties." + (StringUtils.isBlank(propKey)?"":propKey+".") + p.name();
                BasicAlarmProperty ours = new BasicAlarmProperty(p,key);
                ours.setDescKey(key+".Desc");
                ourProps.add(ours);
            }
        }
        this.properties = ourProps;

    }

    public Collection<AlarmProperty<?>> getProperties(){
        // The list built in the constructor is returned itself, not a copy.
        return properties;
    }

    @Override
    public String toString(){
        // The display text comes from the resource bundle under "enums.AlarmMode." followed by the
        // constant's name.
        return BundleUtil.get().getStringLenient("enums.AlarmMode." + name());
    }
}
