/*
 * Declares the operations for registering and unregistering restart-required messages and for
 * reading the current set of them.
 */
package com.garvozo.ignition.gateway.tasks;

import java.util.Set;

public interface RestartTasksManager {

    void registerRequiredRestart(String message);

    void unregisterRequiredRestart(String message);

    Set<String> getRestartRequiredMessages();
}
