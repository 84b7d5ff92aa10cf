/*
 * Visits one IEC 61850 model node at a given depth and hands it to the matching builder method, so
 * a tree walk can build the model's address-space nodes one node at a time. The visitor holds no
 * state of its own: the builder gathers the results and the space supplies the logger.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.garvozo.ignition.drivers.iec61850.ktx.getAddress
import com.weldarex.iec61850.Control
import com.weldarex.iec61850.DataAttribute
import com.weldarex.iec61850.DataObject
import com.weldarex.iec61850.LogicalDevice
import com.weldarex.iec61850.LogicalNode
import com.weldarex.iec61850.Node
import com.weldarex.iec61850.ReportControl

internal class ModelNodeVisitor(
    val space: ModelAddressSpace,
    val builder: ModelAddressSpace.ModelNodeBuilder,
) : (Node, Int) -> Unit {

    override fun invoke(node: Node, depth: Int) {
        space.logger.apply {
            // Checking the level first avoids building the indented trace string when debug
            // logging is off.
            if (isDebugEnabled) {
                debug(
                    "  ".repeat(depth) +
                        "${node.GetName()} [FC=${node.GetFC()}] [NodeType=${node.GetNodeType()}] [FullName=${node.getAddress()}]",
                )
            }
        }

        // Report controls go to their own builder method and every other Control goes to
        // addNonReportControl. A node of any other type gets no builder call and is only logged at
        // debug.
        when (node) {
            is LogicalDevice -> builder.addLogicalDevice(node)
            is LogicalNode -> builder.addLogicalNode(node)
            is DataObject -> builder.addDataObject(node)
            is DataAttribute -> builder.addDataAttribute(node)
            is Control -> when (node) {
                is ReportControl -> builder.addReportControl(node)
                else -> builder.addNonReportControl(node)
            }
            else -> space.logger.debug(
                "node not traversed: ${node.GetNodeType()} ${node.getAddress()}",
            )
        }
    }
}
