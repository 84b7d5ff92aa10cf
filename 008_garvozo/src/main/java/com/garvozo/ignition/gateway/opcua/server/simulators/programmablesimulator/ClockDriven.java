/*
 * Work a program clock runs on each step, plus its pacing and looping settings.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

public interface ClockDriven {
    void executeStep(ClockState state);
    long lastStep();
    long intervalDelayMs();
    boolean repeat();
}
