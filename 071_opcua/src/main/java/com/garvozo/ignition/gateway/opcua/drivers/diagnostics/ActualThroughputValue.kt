package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

/**
 * ActualThroughput: requests per second the group executed over the last minute.
 */
internal class ActualThroughputValue(private val group: SamplingGroupObject) : () -> Any? {
    /**
     * An exponentially weighted one-minute rate, so it lags sudden changes.
     */
    override fun invoke(): Any? = group.executionTimer.oneMinuteRate
}
