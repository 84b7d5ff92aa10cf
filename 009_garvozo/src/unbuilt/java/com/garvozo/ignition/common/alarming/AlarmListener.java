package com.garvozo.ignition.common.alarming;

/**
 * Event Listener interface, used for responding to alarm events
 * as they occur in the AlarmSystem.
 *
 */
public interface AlarmListener {

    /**
     * fired when an alarm is active for the first time (not acked)
     * or in an active-unacked state after a period of being
     * cleared prior to this invocation.
     */
    void onActive(AlarmEvent event);

    /**
     * fired when an alarm is in a cleared state.
     */
    void onClear(AlarmEvent event);

    /**
     * fired when an event transcends either of the following conditions:
     *  - Active / Unacked -> Active / Acked
     *  - Clear / Unacked -> Clear / Acked
     */
    void onAcknowledge(AlarmEvent event);

}
