package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.opcua.DynamicAddressSpace.WriteTarget

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

/**
 * The [groupMapCollateSuspending] mapper for the DNP3 write step: for each
 * [DynamicAddressSpace.WriteTarget] class, returns the suspend function that writes a batch of
 * that class and returns one [StatusCode] per input.
 */
internal class WriteResultsFunction(
    private val space: DynamicAddressSpace,
) : (Class<WriteTarget>) -> suspend (List<WriteTarget>) -> List<StatusCode> {
    /**
     * Called once per distinct target class; the returned function writes that class's whole
     * batch.
     */
    override fun invoke(targetClass: Class<WriteTarget>): suspend (List<WriteTarget>) -> List<StatusCode> {
        val body = WriteResultsBody(targetClass, space)
        return { items -> body(items) }
    }
}
