/*
 * Declares what alarm evaluation code can ask of its controller: the gateway context, delayed
 * deadband checks, alarm state transitions, an execution check and a live-event limit.
 */
package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.gateway.model.GatewayContext;

public interface AlarmController {
    GatewayContext getContext();

    void registerDeadbandCheck(Runnable runnable, long delay);

    void transitionAlarm(AlarmEvent event, AlarmStateTransition transition);

    boolean checkExecution();

    int getLiveEventLimit();
}
