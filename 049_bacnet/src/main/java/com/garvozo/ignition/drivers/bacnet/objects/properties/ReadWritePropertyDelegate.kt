/*
 * Adds writing to the read-only delegate for one property of one BACnet object. writeProperty
 * turns the Variant into a BACnet value and queues it on the shared BatchWriteContext, whose
 * future carries the StatusCode. Encoding failures are returned as completed futures holding a
 * status code instead of being thrown.
 */
package com.garvozo.ignition.drivers.bacnet.objects.properties

import com.garvozo.ignition.drivers.bacnet.BatchWriteContext
import com.serotonin.bacnet4j.type.Encodable
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.Null
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

import java.util.concurrent.CompletableFuture

import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext as SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

class ReadWritePropertyDelegate<E : Encodable, T> (
    private val objectId: ObjectIdentifier,
    private val propertyId: PropertyIdentifier,
    decoder: (value: E, serializationContext: SerializationContext) -> T?,
    private val encoder: (value: T, serializationContext: SerializationContext) -> E
) : ReadOnlyPropertyDelegate<E, T>(objectId, propertyId, decoder) {

    override fun writeProperty(batch: BatchWriteContext, variant: Variant): CompletableFuture<StatusCode> {
        return try {
            // A null Variant is sent as a BACnet Null, so the encoder is never called with null.
            val value = if (variant.isNull)
                Null()
            else
                encoder(variant.value as T, batch.serializationContext)
            batch.add(objectId, propertyId, value)
        } catch (e: ClassCastException) {
            // The cast to T is unchecked, so a Variant of the wrong type fails inside the encoder
            // and is reported as Bad_TypeMismatch.
            logger.warn("Error encoding value=$variant for objectId=$objectId, propertyId=$propertyId", e)
            CompletableFuture.completedFuture(StatusCode(StatusCodes.Bad_TypeMismatch))
        } catch (e: Exception) {
            logger.warn("Error encoding value=$variant for objectId=$objectId, propertyId=$propertyId", e)
            CompletableFuture.completedFuture(UaException.extractStatusCode(e).orElse(StatusCode(StatusCodes.Bad_InternalError)))
        }.exceptionally {
            // This is chained on the whole try expression, so it only acts when the batch future
            // fails, mapping the cause to its UaException status code, or BAD.
            UaException.extractStatusCode(it).orElse(StatusCode.BAD)
        }
    }

}
