package com.garvozo.ignition.drivers.bacnet.objects

import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogTypeNode
import com.garvozo.ignition.drivers.bacnet.BatchReadContext
import com.garvozo.ignition.drivers.bacnet.BatchWriteContext
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.Real
import java.util.concurrent.CompletableFuture
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.structured.Range

/**
 * Serves EURange for an analog node by combining the object's minPresValue and maxPresValue into
 * one OPC UA Range.
 */
class EURangeDelegate(
    private val node: BACnetAnalogTypeNode,
    private val objectId: ObjectIdentifier,
) : PropertyDelegate {

    override fun readProperty(batch: BatchReadContext): CompletableFuture<DataValue> {
        val lowFuture = batch.add(objectId, PropertyIdentifier.minPresValue)
        val highFuture = batch.add(objectId, PropertyIdentifier.maxPresValue)

        // Both reads are queued in the same batch before combining, so they go out together; the
        // range is built only once both complete.
        return lowFuture.thenCombine(highFuture) { low, high ->
            if (low is Real && high is Real) {
                // Low maps to Range.low and high to Range.high unchanged, e.g. min 0.0 and max
                // 100.0 give Range(0.0, 100.0); no ordering check is done.
                val euRange = Range(low.floatValue().toDouble(), high.floatValue().toDouble())
                DataValue(Variant(ExtensionObject.encode(node.nodeContext.server.staticEncodingContext, euRange)))
            } else {
                // Either property missing or not a Real yields BAD rather than a partial range.
                DataValue(StatusCode.BAD)
            }
        }.exceptionally {
            // A failed read keeps its OPC UA status code when one can be extracted, otherwise
            // falls back to BAD.
            UaException.extractStatusCode(it)
                .map { sc -> DataValue(sc) }.orElse(DataValue(StatusCode.BAD))
        }
    }

    override fun writeProperty(batch: BatchWriteContext, variant: Variant): CompletableFuture<StatusCode> {
        // EURange is derived from two device properties, so writes are always rejected without
        // touching the batch.
        return CompletableFuture.completedFuture(StatusCode(StatusCodes.Bad_NotWritable))
    }

}
