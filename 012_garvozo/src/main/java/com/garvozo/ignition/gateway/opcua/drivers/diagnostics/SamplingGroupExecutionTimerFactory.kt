package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.codahale.metrics.Timer

import java.util.function.Function

/**
 * Creates the timer of a sampling interval (ms) seen for the first time.
 */
internal object SamplingGroupExecutionTimerFactory : Function<Long, Timer> {
    /**
     * The interval is ignored; each new interval simply gets its own default Timer.
     */
    override fun apply(samplingInterval: Long): Timer = Timer()
}
