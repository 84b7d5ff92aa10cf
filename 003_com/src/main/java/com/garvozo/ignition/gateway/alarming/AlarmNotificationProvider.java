/*
 * Supplies the names of the notification pipelines a provider makes available.
 */
package com.garvozo.ignition.gateway.alarming;

import java.util.Collection;

public interface AlarmNotificationProvider {

    Collection<String> getAvailablePipelines();

}
