/*
 * Callback interface receiving a GatewayModule at four module lifecycle events.
 */
package com.garvozo.ignition.gateway.model;

public interface ModuleObserver {
    void moduleAdded(GatewayModule m);

    void moduleStarted(GatewayModule m);

    void moduleStopped(GatewayModule m);

    void moduleRemoved(GatewayModule m);
}
