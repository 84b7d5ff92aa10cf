/*
 * Bridges a driver browse callback to a waiting future. The driver starts from the browsed node's
 * address and reports child names; each child becomes a node in namespace 1 under the device and
 * gets an inverse Organizes reference to the browsed node. The future then completes with the
 * browsed node's references.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.xopc.driver.api.BrowseOperation
import java.util.UUID
import java.util.concurrent.CompletableFuture
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal class DriverBrowseOperation(
    private val nda: NodeDeviceAddress,
    private val future: CompletableFuture<List<Reference>>,
    private val space: LegacyDriverAdapter<*>.DriverAddressSpace,
    private val nodeId: NodeId,
) : BrowseOperation {
    override fun getStartingAddress(): String = nda.address
    /**
     * Child names are prefixed with the bracketed device name, e.g. child "Tag1" on device "Dev"
     * becomes NodeId(1, "[Dev]Tag1"); status and uuid are not consulted.
     */
    override fun browseDone(status: StatusCode, children: List<String>, uuid: UUID) {
        // Build the child nodes and link each one back to the browsed node.
        children.map { NodeId(1, "[${nda.deviceName}]$it") }
            .forEach { childId ->
                space.maybeBuildNode(childId)
                // The safe call skips the reference for any child that maybeBuildNode left out of
                // the node manager.
                space.nodeManager[childId]?.addReference(
                    Reference(
                        childId,
                        NodeIds.Organizes,
                        nda.nodeId.expanded(),
                        Reference.Direction.INVERSE
                    )
                )
            }

        // Complete the future with the references of the browsed node.
        future.complete(space.nodeManager.getReferences(nodeId))
    }
}
