package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.util.Managed
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import java.util.concurrent.CompletableFuture

/**
 * A batch read context which allows an integration to collect BACnet property reads into a
 * single batch, and then execute the batch at one time. This provides execution efficiency
 * without forcing the integration to batch expensive operations on a timed basis.
 *
 */
interface BatchReadContext {
    /**
     * Queues a read only; nothing is sent until execute(). The future completes with the value
     * read, or exceptionally if the read fails.
     */
    fun add(objectId: ObjectIdentifier, propertyId: PropertyIdentifier): CompletableFuture<Encodable>

    suspend fun execute()

    val serializationContext: SerializationContext

    companion object {
        /**
         * Lets callers write BatchReadContext(client, serializationContext) as if calling a
         * constructor.
         */
        operator fun invoke(
            client: Managed<BacnetIpClient>,
            serializationContext: SerializationContext
        ): BatchReadContext {
            return BatchReadContextImpl(client, serializationContext)
        }
    }
}
