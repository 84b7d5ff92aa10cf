/*
 * Lets each node carry its own strategy for reading and writing one BACnet property through a
 * batch context, with results delivered as futures. The companion attaches that strategy to a
 * UaNode under KEY_PROPERTY_DELEGATE and reads it back from the same key.
 */
package com.garvozo.ignition.drivers.bacnet.objects.properties

import com.garvozo.ignition.drivers.bacnet.BatchReadContext
import com.garvozo.ignition.drivers.bacnet.BatchWriteContext
import com.garvozo.ignition.drivers.bacnet.get
import com.garvozo.ignition.drivers.bacnet.set
import java.util.concurrent.CompletableFuture
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

/**
 * Provider for how to read/write a particular [PropertyIdentifier] from/to a BACNet device.
 */
interface PropertyDelegate {

    /**
     * The read goes through the given batch context, and the result comes back as a future
     * completed with a DataValue.
     */
    fun readProperty(batch: BatchReadContext): CompletableFuture<DataValue>

    /**
     * Writes the variant through the batch context, and the future completes with the write's
     * StatusCode.
     */
    fun writeProperty(batch: BatchWriteContext, variant: Variant): CompletableFuture<StatusCode>

    companion object {

        fun UaNode.setPropertyDelegate(propertyDelegate: PropertyDelegate) {
            this[KEY_PROPERTY_DELEGATE] = propertyDelegate
        }

        // Reads back what setPropertyDelegate stored; the type is nullable for nodes that never
        // got a delegate.
        val UaNode.propertyDelegate: PropertyDelegate?
            get() = this[KEY_PROPERTY_DELEGATE]

        // The same two, for callers that pass the node as the first argument.
        @JvmName("setPropertyDelegateOf")
        fun setPropertyDelegate(node: UaNode, propertyDelegate: PropertyDelegate) = node.setPropertyDelegate(propertyDelegate)

        // The JvmName avoids a clash with the getter of propertyDelegate, which also compiles to
        // getPropertyDelegate(UaNode).
        @JvmName("getPropertyDelegateOf")
        fun getPropertyDelegate(node: UaNode): PropertyDelegate? = node.propertyDelegate
    }
}
