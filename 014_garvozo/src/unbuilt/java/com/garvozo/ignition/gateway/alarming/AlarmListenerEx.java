/*
 * Adds two event callbacks, onFinished and onShelved, to AlarmListener, plus includeInitialEvents,
 * false by default.
 */
package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmListener;

public interface AlarmListenerEx extends AlarmListener {

    default boolean includeInitialEvents() {
        return false;
    }

    void onFinished(AlarmEvent event);

    void onShelved(AlarmEvent event);

}
