/*
 * Feeds a monitored data item from a server node's attribute by registering as an attribute
 * observer rather than sampling on a timer. startup and monitoringModeChanged read the current
 * attribute once, push it to the item and then subscribe, while shutdown or a disabled sampling
 * mode unsubscribes. The observing flag prevents a second registration, and shutdown may finally
 * stamp the item with a configured status.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import com.garvozo.ignition.gateway.opcua.util.atomic
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.items.DataItem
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
        // Only items with a zero sampling interval belong here, since updates come from attribute
        // changes; the check runs only when JVM assertions are enabled.
        assert(item.samplingInterval == 0.0)
    }

    private var observing by atomic(false)

    private val observedAttribute: AttributeId = AttributeId.from(item.readValueId.attributeId).get()

    override fun startup() {
        if (item.isSamplingEnabled && !observing) {
            val value = node.getAttribute(observedAttribute)
            setAttributeValue(value)
            node.addAttributeObserver(this)
            observing = true
        }
    }

    override fun shutdown() {
        if (observing) {
            node.removeAttributeObserver(this)
            observing = false
        }
        // A bad shutdown status replaces the value with a DataValue carrying that status, while
        // any status that is not bad only changes the quality.
        shutdownStatus?.let {
            if (it.isBad) {
                item.setValue(DataValue(it))
            } else {
                item.setQuality(it)
            }
        }
    }

    override fun attributeChanged(node: UaNode, attributeId: AttributeId, value: Any?) {
        if (attributeId == observedAttribute && item.isSamplingEnabled) {
            setAttributeValue(value)
        }
    }

    fun monitoringModeChanged() {
        if (item.isSamplingEnabled && !observing) {
            val value = node.getAttribute(observedAttribute)
            setAttributeValue(value)
            node.addAttributeObserver(this)
            observing = true
        } else if (!item.isSamplingEnabled && observing) {
            node.removeAttributeObserver(this)
            observing = false
        }
    }

    private fun setAttributeValue(value: Any?) {
        if (observedAttribute == AttributeId.Value) {
            // For the Value attribute the node should return a DataValue; anything else, null
            // included, becomes Bad_InternalError.
            val dataValue = (value as? DataValue) ?: DataValue(StatusCode(StatusCodes.Bad_InternalError))
            item.setValue(dataValue)
        } else {
            item.setValue(DataValue(Variant(value)))
        }
    }
}
