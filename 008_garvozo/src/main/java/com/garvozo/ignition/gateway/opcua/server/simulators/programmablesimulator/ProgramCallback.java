/*
 * Listener interface with initialization and reset hooks, neither taking arguments.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

public interface ProgramCallback {
    void onInitialized();
    void onReset();
}
