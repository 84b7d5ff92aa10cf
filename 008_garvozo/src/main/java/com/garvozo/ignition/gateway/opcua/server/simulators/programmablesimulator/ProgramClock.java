/*
 * Contract for a clock that steps a ClockDriven program, reporting its counter and elapsed time.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

public interface ProgramClock {
    long programCounter();
    long timeElapsed();

    void setClockDriven(ClockDriven clockDriven);

    void start();
    void pause();
    void resume();
    void stop();
    void resetSimulator();
}
