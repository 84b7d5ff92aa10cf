/*
 * Queues BACnet property writes at one fixed priority and reports a StatusCode for each write
 * through a future. Each add appends an ObjectPropertyValue and its future at the same index of
 * two parallel lists. Execute then gets the managed BacnetIpClient and runs
 * BatchWriteContextImplExecuteStatusCodesClosure1x1 once per value on the IO dispatcher, in add
 * order. Statuses are matched back to futures by index.
 */
package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.util.Managed
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyValue
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.serialization.SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.CompletableFuture

class BatchWriteContextImpl internal constructor(
    private val client: Managed<BacnetIpClient>,
    private val writePriority: Int,
    override val serializationContext: SerializationContext
) : BatchWriteContext {
    internal val logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * This list runs parallel to futures: entry i here is the write whose status completes
     * futures[i].
     */
    private val objectPropertyValues = mutableListOf<ObjectPropertyValue>()
    private val futures = mutableListOf<CompletableFuture<StatusCode>>()

    override fun add(
        objectId: ObjectIdentifier,
        propertyId: PropertyIdentifier,
        value: Encodable
    ): CompletableFuture<StatusCode> {
        val future = CompletableFuture<StatusCode>()
        val objectPropertyValue = ObjectPropertyValue(
            objectId, propertyId,
            null, value,
            UnsignedInteger(writePriority)
        )

        objectPropertyValues.add(objectPropertyValue)
        futures.add(future)

        return future
    }

    override suspend fun execute() {
        try {
            val client = client.get()
            // map finishes every write before zip runs. If the second of three writes throws, the
            // first has already been sent, yet all three futures still fail in the catch below.
            futures.zip(objectPropertyValues.map { objectPropertyValue ->
                withContext(
                    Dispatchers.IO,
                    BatchWriteContextImplExecuteStatusCodesClosure1x1(client, objectPropertyValue, this)
                )
            }).forEach { (f, s) -> f.complete(s) }
        } catch (t: Throwable) {
            // Any failure fails every pending write in the batch
            logger.warn("Batch write failed", t)
            val e = UaException(StatusCode(StatusCodes.Bad_NoCommunication))
            futures.forEach { it.completeExceptionally(e) }
            // Rethrowing cancellation after failing the futures lets the coroutine cancel as
            // usual, while callers waiting on the futures are not left pending.
            if (t is CancellationException) throw t
        }
    }
}
