package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * A subclass is registered with the notification manager and creates a profile instance for each
 * stored record of its type.
 */
public abstract class AlarmNotificationProfileType extends BaseExtensionPointType {

    public AlarmNotificationProfileType(String typeId, String nameKey, String descriptionKey) {
        super(typeId, nameKey, descriptionKey);
    }

    /**
     * Create an alarm notification profile for the given profile record.
     *
     * @param context       The gateway context
     * @param profileRecord The record of the alarm notification profile to create
     * @return a notification profile.
     */
    public abstract AlarmNotificationProfile createNewProfile(GatewayContext context, AlarmNotificationProfileRecord profileRecord) throws Exception;

}
