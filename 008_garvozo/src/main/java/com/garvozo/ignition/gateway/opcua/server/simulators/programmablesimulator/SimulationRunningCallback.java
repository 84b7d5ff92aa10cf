/*
 * Declares a single query for whether a simulation is currently running.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

public interface SimulationRunningCallback {
    boolean isRunning();
}
