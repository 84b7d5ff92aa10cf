/*
 * Immutable snapshot handed to each executed step: the program counter, the time since the last
 * reset step, and how the step should initialize.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

class ClockState {
    final long programStep;
    final long timeElapsed;
    final SimulationExecutor.Initialization initialize;

    ClockState(long programStep, long timeElapsed, SimulationExecutor.Initialization initialize) {
        this.programStep = programStep;
        this.timeElapsed = timeElapsed;
        this.initialize = initialize;
    }
}
