/*
 * Builds, per set of access levels, a suspending writer that turns OPC UA write requests into
 * driver write items and submits them as one batch. It then awaits each item's deferred result and
 * returns one status code per request, in request order.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class AccessLevelGroupWriterFactory(
    private val driverAddressSpace: LegacyDriverAdapter<*>.DriverAddressSpace
) : (Set<AccessLevel>) -> suspend (List<WriteValue>) -> List<StatusCode> {
    override fun invoke(accessLevels: Set<AccessLevel>): suspend (List<WriteValue>) -> List<StatusCode> {
        return { translate ->
            if (accessLevels.contains(AccessLevel.CurrentWrite)) {
                // Each WriteValue becomes one DeferredWriteItem, pairing the parsed node address
                // with the raw variant value.
                val writeItems = translate.map { writeValue ->
                    LegacyDriverAdapter.DeferredWriteItem(writeValue.nodeId.parseNda()!!, writeValue.value.value)
                }
                // The whole batch goes to the driver in a single call before any await, so the
                // driver sees every item together.
                driverAddressSpace.driver.writeItems(writeItems)
                // Awaiting in list order keeps result i matched to request i, and the writer
                // suspends until every item's deferred completes.
                writeItems.map { it.deferred.await() }
            } else {
                // Without CurrentWrite access every value is rejected as not writable.
                List(translate.size) { StatusCode(StatusCodes.Bad_NotWritable) }
            }
        }
    }
}
