/*
 * Turns a report control into OPC UA nodes: a Points folder linked to the control by an inverse
 * Organizes reference, then one report point node per dataset point, each an inverse HasComponent
 * child of that folder. Every node is added to the node manager, and each point node is also
 * stored in reportPointNodes under its report id and point address. Nodes that are not report
 * controls are ignored.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.garvozo.ignition.drivers.iec61850.ktx.getAddress
import com.weldarex.iec61850.Node
import com.weldarex.iec61850.ReportControl
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText

/**
 * Nodes will be nested as follows:
 *
 *     .../ReportControl
 *     .../ReportControl/Points
 *     .../ReportControl/Points/[Report Point A]
 *     .../ReportControl/Points/[Report Point B]
 *            etc ...
 *
 */
internal class ReportPointNodesBuilder(
    private val space: ReportAddressSpace,
    private val listener: ReportAddressSpace.ConnectionStatusListener
) : (Node) -> Unit {

    override fun invoke(node: Node) {
        if (node is ReportControl) {
            val rcbReportPointsFolder = node.let {
                UaFolderNode(
                    space.nodeContext,
                    space.device.context.nodeId("${node.getAddress()}\$Points"),
                    space.device.context.qualifiedName("Points"),
                    LocalizedText("Points")
                )
            }
            rcbReportPointsFolder.run {
                // Inverse Organizes Reference to ReportControl node.
                addReference(
                    Reference(
                        nodeId,
                        Identifiers.Organizes,
                        with(listener) { node.nodeId }.expanded(),
                        Reference.Direction.INVERSE
                    )
                )
                space.nodeManager.addNode(this)
            }
            // Points come from GetDSPoints; an empty result leaves the folder with no children.
            for (point in node.GetDSPoints()) {
                val pointNode =
                    ReportAddressSpace.ReportPointNode(space.device.context, space.nodeContext, node, point).apply {
                        addReference(
                            Reference(
                                nodeId,
                                Identifiers.HasComponent,
                                rcbReportPointsFolder.nodeId.expanded(),
                                Reference.Direction.INVERSE
                            )
                        )
                        space.nodeManager.addNode(this)
                    }
                space.reportPointNodes.put(
                    pointNode.reportId,
                    pointNode.pointAddress,
                    pointNode
                )
            }
        }
    }
}
