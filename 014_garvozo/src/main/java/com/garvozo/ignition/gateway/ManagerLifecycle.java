/*
 * Declares lifecycle hooks for managers: setup receives the gateway, and of the three only
 * shutdown throws no checked exception.
 */
package com.garvozo.ignition.gateway;

public interface ManagerLifecycle {

    void setup(IgnitionGateway context) throws Exception;

    void startup() throws Exception;

    void shutdown();
}
