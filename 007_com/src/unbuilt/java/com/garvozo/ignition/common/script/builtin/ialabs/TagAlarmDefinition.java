/*
 * Serializable pairing of an alarm name with its property array.
 */
package com.garvozo.ignition.common.script.builtin.ialabs;

import java.io.Serializable;

public class TagAlarmDefinition implements Serializable {
    public String alarm;
    public TagAlarmProperty[] alarmProperties;

    public TagAlarmDefinition(String alarm, TagAlarmProperty[] alarmProperties) {
        this.alarm = alarm;
        this.alarmProperties = alarmProperties;

        // Null becomes an empty array, so right after construction getAlarmProperties never
        // returns null.
        if (alarmProperties == null) {
            this.alarmProperties = new TagAlarmProperty[0];
        }
    }

    public TagAlarmProperty[] getAlarmProperties() {
        return this.alarmProperties;
    }
}
