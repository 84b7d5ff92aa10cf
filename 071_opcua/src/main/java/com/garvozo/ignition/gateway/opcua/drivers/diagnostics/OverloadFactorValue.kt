package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

/**
 * OverloadFactor: mean queue wait relative to the sampling interval.
 */
internal class OverloadFactorValue(private val group: SamplingGroupObject) : () -> Any? {
    /**
     * Taken from the group on every read and never cached here.
     */
    override fun invoke(): Any? = group.overloadFactor
}
