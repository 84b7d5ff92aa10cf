/*
 * Exposes a single boolean member of a BACnet object's Status_Flags as a read-only OPC UA value. A
 * subclass chooses the member through getMemberValue. Each read adds a statusFlags request for
 * objectId to the shared batch and maps the answer to a boolean. Writes are always refused.
 */
package com.garvozo.ignition.drivers.bacnet.objects

import com.garvozo.ignition.drivers.bacnet.BatchReadContext
import com.garvozo.ignition.drivers.bacnet.BatchWriteContext
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import java.util.concurrent.CompletableFuture
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

abstract class StatusFlagsMemberDelegate(private val objectId: ObjectIdentifier) : PropertyDelegate {
    protected abstract fun getMemberValue(statusFlags: StatusFlags): Boolean

    override fun readProperty(batch: BatchReadContext): CompletableFuture<DataValue> =
        batch.add(objectId, PropertyIdentifier.statusFlags).thenApply {
            val statusFlags = it as? StatusFlags
            // A result that is not StatusFlags, including null, reads as false instead of failing.
            val memberValue = if (statusFlags == null) false else getMemberValue(statusFlags)

            DataValue(Variant(memberValue))
        }.exceptionally {
            // A failure carrying a UaException keeps its status code, and any other exception
            // becomes plain Bad.
            UaException.extractStatusCode(it)
                .map { sc -> DataValue(sc) }.orElse(DataValue(StatusCode.BAD))
        }

    /**
     * The batch is never touched, so nothing is sent to the device.
     */
    override fun writeProperty(
        batch: BatchWriteContext,
        variant: Variant,
    ): CompletableFuture<StatusCode> {
        // Ignored - always non-writable
        return CompletableFuture.completedFuture(StatusCode(StatusCodes.Bad_NotWritable))
    }
}
