/*
 * Callback pair through which listeners learn that an Alarm was added to or removed from tracked
 * state.
 */
package com.garvozo.ignition.gateway.alarming.status;

import com.garvozo.ignition.gateway.alarming.evaluation.Alarm;

public interface AlarmStateListener {

    public void onAlarmAdded(Alarm alm);
    public void onAlarmRemoved(Alarm alm);

}
