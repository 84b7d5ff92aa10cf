package com.garvozo.ignition.common.alarming;

/**
 * onActive, onClear and onAcknowledge must be implemented; finished and shelved notifications are
 * optional no-ops.
 */
public interface AlarmListener {

    void onActive(AlarmEvent evt);

    void onClear(AlarmEvent evt);

    void onAcknowledge(AlarmEvent evt);

    default void onFinished(AlarmEvent evt) {
    }

    default void onShelved(AlarmEvent evt) {
    }

    /**
     * When initialEvents is true, events that are active will also notify listeners.
     * When initialEvents is false, onActive will not be notified for active events.
     */
    default boolean includeInitialEvents() {
        // Defaults to false, so listeners are not told about alarms that are already active when
        // they register.
        return false;
    }

}
