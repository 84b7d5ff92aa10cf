package com.garvozo.ignition.gateway.alarming.future;

/**
 * Base interface used for providers of alarms.
 */
public interface AlarmProvider {

    /**
     * Gets the name of the provider.
     */
    public String getName();
    
}
