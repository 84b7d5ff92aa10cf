/*
 * Abstract message handler with a name and an enabled flag; toString renders it as the concrete
 * class's simple name followed by that name.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.garvozo.ignition.gateway.alert.AlertMessageHandler;

/**
 * A profile where messages can be sent.
 */
@Deprecated
public abstract class AlertNotificationProfile implements AlertMessageHandler {

    public abstract String getName();

    public abstract boolean isEnabled();

    @Override
    public String toString() {
        return String.format("[%s name=%s]", getClass().getSimpleName(), getName());
    }

}
