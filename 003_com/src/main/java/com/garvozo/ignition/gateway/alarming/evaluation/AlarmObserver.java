package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;

/**
 * Callback for alarm state transitions and for changes to shelved state.
 */
public interface AlarmObserver {

    void alarmTransitioned(AlarmEvent event, AlarmStateTransition transition);

    void shelvedStateChanged();

}
