/*
 * Collects BACnet property writes into a batch and performs them when execute runs. Each write's
 * outcome is reported through the future that add returned for it. add queues an
 * ObjectPropertyValue at the configured write priority, along with a matching future at the same
 * position. execute then writes the queued values one by one on the shared dispatcher and
 * completes the futures in order. A write is only included if add is called before execute.
 */
package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyValue
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.slf4j.LoggerFactory
import java.util.concurrent.CompletableFuture

class BatchWriteContextImpl private constructor(
    private val client: Managed<BacnetIpClient>,
    private val writePriority: Int,
    override val encodingContext: EncodingContext
) : BatchWriteContext {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * These values stay aligned by index with futures, so the n-th value's status completes the
     * n-th future.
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
            objectId,
            propertyId,
            null,
            value,
            UnsignedInteger(writePriority)
        )

        objectPropertyValues.add(objectPropertyValue)
        futures.add(future)


        return future
    }

    override suspend fun execute() {
        try {
            val ipClient = client.get()
            // Writes run one after another, each awaited before the next starts. map keeps the
            // status codes in the order the values were added.
            val statusCodes = objectPropertyValues.map {
                withContext(OpcUa.SHARED_DISPATCHER) {
                    ipClient.writeStatusCode(it, this@BatchWriteContextImpl)
                }
            }

            futures.zip(statusCodes).forEach { (f, s) ->
                f.complete(s)
            }
        } catch (t: Throwable) {
            // Any failure fails every pending write in the batch.
            logger.warn("Batch write failed", t)
            // Every future gets the same Bad_NoCommunication exception. If a write throws partway
            // through the map, no future has been completed yet, so all of them fail.
            val failure = UaException(StatusCode(StatusCodes.Bad_NoCommunication))
            futures.forEach {
                it.completeExceptionally(failure)
            }
            // Cancellation is rethrown after the futures fail, so the coroutine still cancels.
            // Other errors reach callers only through the futures.
            if (t is CancellationException) throw t
        }
    }
}
