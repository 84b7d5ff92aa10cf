package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.config.PropertyValue;

/**
 * Callback for alarm state transitions, for changes to shelved state and to the alarm's configuration.
 */
public interface AlarmObserver {

    void alarmTransitioned(AlarmEvent event, AlarmStateTransition transition);

    void shelvedStateChanged();

    /**
     * A property of the named alarm's configuration was changed while the alarm runs.
     */
    void alarmConfigurationChanged(String alarmName, PropertyValue value);

}
