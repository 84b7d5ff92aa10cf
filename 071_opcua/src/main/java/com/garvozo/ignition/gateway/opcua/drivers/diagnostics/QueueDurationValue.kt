package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

/**
 * QueueDuration: mean time (ms) a request of the group waited in the queue.
 */
internal class QueueDurationValue(private val group: SamplingGroupObject) : () -> Any? {
    /**
     * Returned exactly as the group holds it, with no unit conversion here.
     */
    override fun invoke(): Any? = group.queueDuration
}
