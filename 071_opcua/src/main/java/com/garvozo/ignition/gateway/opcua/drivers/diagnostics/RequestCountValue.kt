package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint

/**
 * RequestCount: the number of requests scheduled in the group, as UInt32.
 */
internal class RequestCountValue(private val group: SamplingGroupObject) : () -> Any? {
    /**
     * Wrapped as UInt32 so the value matches the node's unsigned data type.
     */
    override fun invoke(): Any? = uint(group.samplingGroup.requestCount)
}
