package com.garvozo.ignition.common.lifecycle;

/**
 * Something that is started and stopped, such as a manager, a provider or a connection.
 */
public interface Lifecycle {

    /**
     * Starts the object. Heavy work belongs here rather than in the constructor.
     */
    void startup();

    /**
     * Stops the object and releases what it holds.
     */
    void shutdown();
}
