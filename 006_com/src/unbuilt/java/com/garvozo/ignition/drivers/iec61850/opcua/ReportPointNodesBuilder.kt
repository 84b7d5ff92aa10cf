package com.garvozo.ignition.drivers.iec61850.opcua

import com.garvozo.ignition.drivers.iec61850.ktx.getAddress
import com.weldarex.iec61850.Node
import com.weldarex.iec61850.ReportControl
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText

/**
 * Builds a Points folder under a report control node, then adds one point node per dataset point
 * beneath that folder.
 */
internal class ReportPointNodesBuilder(
    private val reportAddressSpace: ReportAddressSpace,
    private val listener: ReportAddressSpace.ConnectionStatusListener,
) : (Node) -> Unit {
    /**
     * Nodes that are not ReportControl are skipped, so calling this on any node in a tree walk is
     * harmless.
     */
    override fun invoke(reportControlNode: Node) {
        // Add Points folder node
        if (reportControlNode !is ReportControl) return

        // Create Points folder node
        val pointFolderNode = UaFolderNode(
            reportAddressSpace.nodeContext,
            reportAddressSpace.device.context.nodeId(reportControlNode.getAddress() + "\$Points"),
            reportAddressSpace.device.context.qualifiedName("Points"),
            LocalizedText("Points")
        )

        // Add a reference from the points folder node to the report control node as an organizes
        // inverse reference.
        pointFolderNode.addReference(
            Reference(
                pointFolderNode.nodeId, Identifiers.Organizes,
                listener.getNodeId(reportControlNode).expanded(), Reference.Direction.INVERSE
            )
        )

        // The folder is added before its points so that their inverse HasComponent references
        // point at a node that already exists.
        reportAddressSpace.nodeManager.addNode(pointFolderNode)

        // Create point nodes
        val controlPoints = reportControlNode.GetDSPoints()
        // An empty dataset still leaves an empty Points folder in place.
        controlPoints.forEach { reportPoint ->
            val pointNode = ReportAddressSpace.ReportPointNode(
                reportAddressSpace.device.context,
                reportAddressSpace.nodeContext,
                reportControlNode,
                reportPoint
            )

            // Add a reference from the point node to the points folder node as a has component
            // inverse reference.
            pointNode.addReference(
                Reference(
                    pointNode.nodeId, Identifiers.HasComponent,
                    pointFolderNode.nodeId.expanded(), Reference.Direction.INVERSE
                )
            )

            // Each point is added to the node manager before it is indexed, so a node found in
            // reportPointNodes has always been added already. Its folder id is the control's
            // address with "$Points" appended, so address "A" gives "A$Points". The "\$" escape
            // keeps Kotlin from reading that as a string template.
            reportAddressSpace.nodeManager.addNode(pointNode)

            // Points are indexed by report id and point address, so an incoming report can find
            // its node. A repeated pair would replace the earlier entry.
            reportAddressSpace.reportPointNodes.put(
                pointNode.reportId,
                pointNode.pointAddress,
                pointNode
            )
        }
    }
}
