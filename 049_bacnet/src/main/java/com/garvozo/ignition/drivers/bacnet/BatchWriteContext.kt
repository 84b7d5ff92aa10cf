package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.util.Managed
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import java.util.concurrent.CompletableFuture

/**
 * A batch write context which allows an integration to collect BACnet property writes into
 * a single, prioritized batch, and then execute the batch at one time. This provides
 * execution efficiency and enables command prioritization without forcing the integration
 * to batch expensive operations on a timed basis.
 *
 */
interface BatchWriteContext {
    /**
     * Queues a write only; the future completes with the StatusCode for this write once execute()
     * runs.
     */
    fun add(
        objectId: ObjectIdentifier,
        propertyId: PropertyIdentifier,
        value: Encodable
    ): CompletableFuture<StatusCode>

    /**
     * Sends every queued write together.
     */
    suspend fun execute()

    val serializationContext: SerializationContext

    companion object {
        /**
         * writePriority is the BACnet command priority used for the batch; BACnet defines 1
         * (highest) to 16, and no range check happens here.
         */
        operator fun invoke(
            client: Managed<BacnetIpClient>,
            writePriority: UInt,
            serializationContext: SerializationContext
        ): BatchWriteContext {
            return BatchWriteContextImpl(client, writePriority.toInt(), serializationContext)
        }
    }
}
