/*
 * Serves OPC UA reads and writes of a variable node from the driver tag in a tag-tree node, so the
 * tag, not the node, holds the value.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators

import com.garvozo.ignition.gateway.opcua.server.simulators.tags.Animatable
import com.garvozo.xopc.driver.api.tags.DriverTag
import com.garvozo.xopc.driver.api.tags.WritableDriverTag
import com.garvozo.xopc.driver.util.TagTree.TagTreeNode
import org.eclipse.milo.opcua.sdk.server.api.nodes.VariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.delegates.AttributeDelegate
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue

class TreeNodeAttributeDelegate(private val vNode: UaVariableNode, private val treeNode: TagTreeNode<DriverTag>) :
    AttributeDelegate {
    override fun getValue(context: AttributeContext?, node: VariableNode?): DataValue {
        val tag = treeNode.tag
        (tag as? Animatable)?.tick(System.currentTimeMillis())
        return tag.value
    }

    override fun setValue(context: AttributeContext?, node: VariableNode?, value: DataValue?) {
        val vTag = treeNode.tag
        // Writes to tags that aren't writable are dropped without an error.
        if (vTag is WritableDriverTag) {
            vTag.value = value
        }
    }
}
