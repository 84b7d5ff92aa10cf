/*
 * Lets a simulated tag recompute its value from an elapsed-time argument.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.tags;

public interface Animatable {

    void tick(long timeElapsed);

}
