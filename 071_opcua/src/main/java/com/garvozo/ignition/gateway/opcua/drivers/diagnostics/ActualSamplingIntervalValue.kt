package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

/**
 * ActualSamplingInterval: the interval (ms) at which the group's requests came round over the last
 * minute: its request count divided by the actual throughput.
 */
internal class ActualSamplingIntervalValue(private val group: SamplingGroupObject) : () -> Any? {
    /**
     * E.g. 10 requests at 5/s gives 10 * 1000.0 / 5 = 2000 ms; a zero rate gives Infinity.
     */
    override fun invoke(): Any? = group.samplingGroup.requestCount * 1000.0 / group.executionTimer.oneMinuteRate
}
