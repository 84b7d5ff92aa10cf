package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

/**
 * IdealThroughput: requests per second the group needs to keep its sampling interval.
 */
internal class IdealThroughputValue(private val group: SamplingGroupObject) : () -> Any? {
    /**
     * Compare with ActualThroughput; a lower actual rate means the group falls behind.
     */
    override fun invoke(): Any? = group.idealThroughput
}
