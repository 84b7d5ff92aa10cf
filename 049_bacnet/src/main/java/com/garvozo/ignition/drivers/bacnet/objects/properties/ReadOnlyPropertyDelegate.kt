/*
 * Exposes one property of one BACnet object as a read-only OPC UA value. readProperty queues the
 * object and property id on a shared BatchReadContext and maps the future's result. A returned
 * ErrorClassAndCode becomes BAD, a BACnet Null becomes an empty Variant, and any other value goes
 * through the decoder with the batch's serialization context. A failed future is mapped to its
 * UaException status code, or BAD. writeProperty refuses every write, and subclasses can override
 * it.
 */
package com.garvozo.ignition.drivers.bacnet.objects.properties

import com.garvozo.ignition.drivers.bacnet.BatchReadContext
import com.garvozo.ignition.drivers.bacnet.BatchWriteContext
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.error.ErrorClassAndCode
import com.serotonin.bacnet4j.type.primitive.Null
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

import java.util.concurrent.CompletableFuture

import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

/**
 * E is the BACnet type the decoder accepts and T is the value stored in the Variant. A decoder
 * that returns null also yields an empty Variant.
 */
open class ReadOnlyPropertyDelegate<E : Encodable, T>(
    private val objectId: ObjectIdentifier,
    private val propertyId: PropertyIdentifier,
    private val decoder: (value: E, serializationContext: SerializationContext) -> T?
) : PropertyDelegate {

    override fun readProperty(batch: BatchReadContext): CompletableFuture<DataValue> {
        return batch.add(objectId, propertyId)
            .thenApply { value ->
                try {
                    // A device-side error for this property comes back as a value rather than a
                    // failed future, so it is checked before decoding.
                    if (value is ErrorClassAndCode) {
                        logger.debug("Error reading objectId=$objectId, propertyId=$propertyId: $value")
                        DataValue(StatusCode.BAD)
                    } else {
                        // a BACnet Null maps to a null variant
                        DataValue(Variant(if (value is Null) null else decoder(value as E, batch.serializationContext)))
                    }
                } catch (e: ClassCastException) {
                    // The cast to E is unchecked because of erasure, so a type mismatch surfaces
                    // inside the decoder and is reported as BAD rather than as an internal error.
                    logger.warn("Error decoding value for objectId=$objectId, propertyId=$propertyId", e)
                    DataValue(StatusCode.BAD)
                } catch (e: Exception) {
                    logger.warn("Error decoding value for objectId=$objectId, propertyId=$propertyId", e)
                    DataValue(StatusCode(StatusCodes.Bad_InternalError))
                }
            }
            .exceptionally { ex ->
                UaException.extractStatusCode(ex)
                    .map { DataValue(it) }
                    .orElse(DataValue(StatusCode.BAD))
            }
    }

    override fun writeProperty(batch: BatchWriteContext, variant: Variant): CompletableFuture<StatusCode> {
        return CompletableFuture.completedFuture(StatusCode(StatusCodes.Bad_NotWritable))
    }

}
