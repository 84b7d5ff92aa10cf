/*
 * Collects BACnet property writes and sends them one after another when the batch runs. Each add
 * stores a value and returns a fresh future at the same position in two parallel lists. execute
 * then writes every value in order and completes the futures with per-write status codes. A write
 * that gets no answer aborts the batch, and every future fails with one shared exception. So all
 * add calls must come before execute.
 */
package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.util.Managed
import com.serotonin.bacnet4j.exception.BACnetException
import com.serotonin.bacnet4j.exception.BACnetTimeoutException
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.util.RequestUtils
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyValue
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.CompletableFuture

class BatchWriteContextImpl internal constructor(
    private val client: Managed<BacnetIpClient>,
    private val writePriority: Int,
    override val serializationContext: SerializationContext,
) : BatchWriteContext {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Index i here matches index i in futures; the zip in execute relies on that pairing.
     */
    private val objectPropertyValues = mutableListOf<ObjectPropertyValue>()
    private val futures = mutableListOf<CompletableFuture<StatusCode>>()

    override fun add(objectId: ObjectIdentifier, propertyId: PropertyIdentifier, value: Encodable): CompletableFuture<StatusCode> {
        val future = CompletableFuture<StatusCode>()
        val objectPropertyValue = ObjectPropertyValue(
                objectId, propertyId, null, value, UnsignedInteger(writePriority))
        objectPropertyValues.add(objectPropertyValue)
        futures.add(future)
        return future
    }

    override suspend fun execute() {
        try {
            val client = client.get()
            // map runs the writes one at a time, each on Dispatchers.IO, waiting for one to finish
            // before the next starts.
            val statusCodes = objectPropertyValues
                .map { objectPropertyValue ->
                    withContext(Dispatchers.IO) {
                        writeValue(client, objectPropertyValue, this@BatchWriteContextImpl)
                    }
                }

            // The counts match because every write either returns a code or throws and skips this
            // step.
            futures.zip(statusCodes).forEach { (f, s) ->
                f.complete(s)
            }
        } catch (e: Throwable) {
            logger.warn("Batch write failed", e)
            // No future is completed until all writes finish, so even futures whose writes had
            // already succeeded fail with this same exception.
            UaException(StatusCode(0x80310000L)).let { uaException ->
                futures.forEach { it.completeExceptionally(uaException) }
            }
            // Cancellation is rethrown after the futures fail; every other error stops here once
            // it is logged.
            if (e is CancellationException) throw e
        }
    }
    /**
     * Writes one property value at the batch's priority. A device that answers with an error gives
     * a Bad status for this write alone; no answer at all throws and fails the whole batch.
     */
    private fun writeValue(client: BacnetIpClient, value: ObjectPropertyValue, batch: BatchWriteContextImpl): StatusCode =
        try {
            RequestUtils.writeProperty(
                client.localDevice, client.remoteDevice,
                value.objectIdentifier, value.propertyIdentifier, value.value, batch.writePriority
            )
            StatusCode.GOOD
        } catch (e: BACnetTimeoutException) {
            // Listed before the general BACnetException catch, so a timeout fails the whole batch
            // instead of becoming one write's status.
            throw e
        } catch (e: BACnetException) {
            logger.debug("Error writing $value", e)
            // Any other BACnet error is logged at debug level and reported only for this write.
            StatusCode(StatusCodes.Bad_NotWritable)
        }
}
