package com.garvozo.ignition.gateway.alarming.future;

import java.util.Collection;

/**
 * Provider of alarm notification pipelines, identified by the name from the base provider
 * interface.
 */
public interface AlarmNotificationProvider extends AlarmProvider {

    /**
     * Gets a collection of the available pipeline names.
     */
    public Collection<String> getAvailablePipelines();

    
}
