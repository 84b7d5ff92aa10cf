/*
 * Feeds a monitored DataItem from a server UaNode by observing attribute changes rather than
 * sampling on a timer. startup pushes the current attribute once if sampling is enabled, then
 * registers as observer. attributeChanged forwards changes to the watched attribute while
 * samplingEnabled holds. shutdown unregisters and can report shutdownStatus to the item.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import com.garvozo.ignition.gateway.opcua.util.atomic
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeObserver
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

class ObservedNode(
    val item: DataItem,
    private val node: UaNode,
    private val shutdownStatus: StatusCode? = null
) : AttributeObserver, Lifecycle {

    init {
        // Only items with a zero sampling interval are expected here, since values arrive on
        // change; Kotlin's assert checks this only when JVM assertions are enabled.
        assert(item.samplingInterval == 0.0)
    }

    var samplingEnabled by atomic(item.isSamplingEnabled)
    /**
     * The item's numeric attribute id is resolved once; get throws if it is not a known
     * AttributeId.
     */
    private val observedAttribute = AttributeId.from(item.readValueId.attributeId).get()

    override fun startup() {
        if (samplingEnabled) {
            setAttributeValue(node.getAttribute(observedAttribute))
        }
        node.addAttributeObserver(this)
    }

    override fun shutdown() {
        node.removeAttributeObserver(this)
        // A bad status replaces the value with an error DataValue, any other status only sets
        // quality, and null leaves the item untouched.
        shutdownStatus?.also { statusCode ->
            if (statusCode.isBad) {
                item.setValue(DataValue(statusCode))
            } else {
                item.setQuality(statusCode)
            }
        }
    }

    override fun attributeChanged(node: UaNode, attributeId: AttributeId, value: Any?) {
        if (attributeId == observedAttribute && samplingEnabled) {
            setAttributeValue(value)
        }
    }

    private fun setAttributeValue(value: Any?) {
        if (observedAttribute == AttributeId.Value) {
            // The Value attribute should arrive as a DataValue; anything else, null included,
            // becomes Bad_InternalError.
            val dv = value as? DataValue ?: DataValue(StatusCode(StatusCodes.Bad_InternalError))
            item.setValue(dv)
        } else {
            // Other attributes arrive as plain values and are wrapped in a Variant.
            item.setValue(DataValue(Variant(value)))
        }
    }
}
