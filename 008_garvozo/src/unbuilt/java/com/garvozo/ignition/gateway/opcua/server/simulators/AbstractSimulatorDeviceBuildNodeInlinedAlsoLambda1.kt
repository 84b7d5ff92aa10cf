/*
 * Serves a variable node's value reads and writes from the driver tag in a tag tree node; reads
 * tick animatable tags with the current time first, and writes reach only writable tags.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators

import com.garvozo.ignition.gateway.opcua.server.simulators.tags.Animatable
import com.garvozo.xopc.driver.api.tags.DriverTag
import com.garvozo.xopc.driver.api.tags.WritableDriverTag
import com.garvozo.xopc.driver.util.TagTree.TagTreeNode
import org.eclipse.milo.opcua.sdk.core.nodes.VariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.delegates.AttributeDelegate
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue

class AbstractSimulatorDeviceBuildNodeInlinedAlsoLambda1 internal constructor(
    private val vNode: UaVariableNode,
    private val treeNode: TagTreeNode
) : AttributeDelegate {

    override fun getValue(context: AttributeContext, node: VariableNode): DataValue {
        // The tag must be a DriverTag, or this cast throws ClassCastException.
        val tag = treeNode.tag as DriverTag
        if (tag is Animatable) {
            // Animate the simulated tags before returning their value
            tag.tick(System.currentTimeMillis())
        }
        return tag.value
    }

    /**
     * Values for null or non-writable tags are ignored without error.
     */
    override fun setValue(context: AttributeContext, node: VariableNode, value: DataValue) {
        (treeNode.tag as? WritableDriverTag)?.value = value
    }
}
