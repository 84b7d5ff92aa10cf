package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

/**
 * IdealSamplingInterval: the group's sampling interval (ms).
 */
internal class IdealSamplingIntervalValue(private val group: SamplingGroupObject) : () -> Any? {
    /**
     * Returned as Double, the same type as ActualSamplingInterval, so the two compare directly.
     */
    override fun invoke(): Any? = group.samplingGroup.samplingInterval.toDouble()
}
