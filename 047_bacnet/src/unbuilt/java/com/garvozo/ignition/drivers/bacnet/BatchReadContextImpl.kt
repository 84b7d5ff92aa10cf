/*
 * Collects BACnet object-property reads into one batch and completes one future per property after
 * a single execute. Callers call add for each property and keep the returned future, then call
 * execute; execute gets the managed BacnetIpClient, runs
 * BatchReadContextImplExecutePropertyValuesClosure on the IO dispatcher and completes the future
 * of each reference found in the returned pairs. The objectPropertyRefs map is the state that add
 * and execute share.
 */
package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.util.Managed
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.serialization.SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import java.util.concurrent.CompletableFuture

class BatchReadContextImpl(
    private val client: Managed<BacnetIpClient>,
    override val serializationContext: SerializationContext,
) : BatchReadContext {

    internal val objectPropertyRefs: MutableMap<ObjectPropertyReference, CompletableFuture<Encodable>> = mutableMapOf()

    override fun add(objectId: ObjectIdentifier, propertyId: PropertyIdentifier): CompletableFuture<Encodable> {
        val ref = ObjectPropertyReference(objectId, propertyId)
        // computeIfAbsent hands back the existing future for a repeated object/property pair, so
        // two adds of one property share one read result.
        return objectPropertyRefs.computeIfAbsent(ref, BatchReadContextImplAddClosure)
    }

    override suspend fun execute() {
        try {
            val client = client.get()
            withContext(Dispatchers.IO, BatchReadContextImplExecutePropertyValuesClosure(client, this)).forEach { (ref, e) ->
                objectPropertyRefs[ref]?.complete(e)
            }
        } catch (t: Throwable) {
            // Any failure fails every pending read in the batch
            val e = UaException(StatusCode(StatusCodes.Bad_NoCommunication))
            // completeExceptionally does nothing to futures the loop above already completed, so
            // only reads still pending get Bad_NoCommunication.
            objectPropertyRefs.values.forEach { it.completeExceptionally(e) }
        }
    }

}
