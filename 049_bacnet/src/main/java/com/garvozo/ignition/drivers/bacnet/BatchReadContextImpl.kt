package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.util.Managed
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.util.RequestUtils
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.tuple.Pair
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import java.util.concurrent.CompletableFuture

class BatchReadContextImpl(
    private val client: Managed<BacnetIpClient>,
    override val serializationContext: SerializationContext
) : BatchReadContext {
    internal val objectPropertyRefs: MutableMap<ObjectPropertyReference, CompletableFuture<Encodable>> =
        mutableMapOf()

    /**
     * Add an ObjectIdentifier and PropertyIdentifier to this BatchReadContext.
     *
     * @param objectId the [ObjectIdentifier] to read from.
     * @param propertyId the [PropertyIdentifier] to add.
     *
     * @return a [CompletableFuture] that will complete with the value read or with an exception if the
     * read fails.
     */
    override fun add(objectId: ObjectIdentifier, propertyId: PropertyIdentifier): CompletableFuture<Encodable> {
        // Adding the same object and property twice returns the same future, so the pair appears
        // once in the batch.
        return objectPropertyRefs.computeIfAbsent(ObjectPropertyReference(objectId, propertyId)) {
            CompletableFuture()
        }
    }

    /**
     * Execute this BatchReadContext.
     */
    override suspend fun execute() {
        // Any failure, including from client.get(), fails every queued future with
        // Bad_NoCommunication.
        try {
            val bacnetClient = client.get()

            val propertyValues: List<Pair<ObjectPropertyReference, Encodable>> =
                withContext(Dispatchers.IO) {
                    // The BACnet read blocks, so it runs on the IO dispatcher rather than the
                    // caller's thread.
                    readPropertyValues(bacnetClient, this@BatchReadContextImpl)
                }

            // Values for references not in the map are dropped, and a queued reference with no
            // returned value leaves its future incomplete.
            propertyValues.forEach { (objectPropertyRef: ObjectPropertyReference, value: Encodable) ->
                objectPropertyRefs[objectPropertyRef]?.complete(value)
            }
        } catch (t: Throwable) {
            // One exception instance is shared by all futures and carries no cause; futures
            // already completed above keep their values.
            val failure = UaException(StatusCode(StatusCodes.Bad_NoCommunication))
            objectPropertyRefs.values.forEach {
                it.completeExceptionally(failure)
            }
        }
    }
    /**
     * Reads every queued reference from the remote device; the result holds each reference with
     * its value (or the error the device answered with), in the order of the references.
     */
    private fun readPropertyValues(
        client: BacnetIpClient,
        batch: BatchReadContextImpl
    ): List<Pair<ObjectPropertyReference, Encodable>> =
        RequestUtils.readProperties(client.localDevice, client.remoteDevice, batch.objectPropertyRefs.keys.toList(), false, null)
}
