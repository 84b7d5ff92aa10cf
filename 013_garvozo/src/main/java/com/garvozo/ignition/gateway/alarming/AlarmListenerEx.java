/*
 * Adds to AlarmListener a no-op default callback receiving lists of registered alarms, so
 * implementers may ignore it.
 */
package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.gateway.alarming.evaluation.Alarm;

import java.util.List;

public interface AlarmListenerEx extends AlarmListener {

    default void alarmRegistered(List<Alarm> alarms) {
    }
}
