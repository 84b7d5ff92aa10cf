/*
 * Module service that hands out the gateway context and the notification-profile, pipeline and
 * roster managers, so alarming code can reach all four through one object.
 */
package com.garvozo.ignition.alarming;

import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManager;
import com.garvozo.ignition.alarming.roster.RosterManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.ModuleService;

public interface AlarmNotificationContext extends ModuleService {
    public GatewayContext getGatewayContext();

    public AlarmNotificationManager getAlarmNotificationManager();

    public AlarmPipelineManager getAlarmPipelineManager();

    public RosterManager getRosterManager();
}
