package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.gateway.messages.PushNotification;

import java.util.EventListener;

/**
 * An EventListener that handles notifications pushed from the gateway.
 */
public interface PushNotificationListener extends EventListener
{
    /**
     * Called when a notification is received.
     */
    public void receiveNotification(PushNotification notification);
}
