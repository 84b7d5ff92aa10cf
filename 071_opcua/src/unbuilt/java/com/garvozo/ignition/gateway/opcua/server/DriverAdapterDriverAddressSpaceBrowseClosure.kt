/*
 * Answers a browse of one driver-backed node: it gives the driver the node's address as the
 * starting point. When the driver reports the children, it builds a node for each in namespace 1
 * and links it back to the browsed node. It then completes the browse with the browsed node's
 * references.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.xopc.driver.api.BrowseOperation
import java.util.UUID
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.api.services.ViewServices
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

/**
 * Builds the child nodes reported by the driver, links them to the browsed node and completes the browse.
 */
class DriverAdapterDriverAddressSpaceBrowseClosure(
  private val nda: NodeDeviceAddress,
  private val context: ViewServices.BrowseContext,
  private val space: DriverAdapter.DriverAddressSpace,
  private val nodeId: NodeId
) : BrowseOperation {

  override fun getStartingAddress(): String {
    return nda.address
  }

  override fun browseDone(status: StatusCode, children: MutableList<String>, uuid: UUID) {
    val nodeIds = children.map{
      // A child id is the device name in brackets followed by the child string, e.g. device "PLC1"
      // and child "N7:0" give "[PLC1]N7:0".
      NodeId(1, "[${nda.deviceName}]$it")
    }

    nodeIds.forEach {
      space.maybeBuildNode(it)
      val node = space.nodeManager.get(it)
      // A child the node manager still lacks after maybeBuildNode gets no reference; the inverse
      // Organizes reference points from the child to nda.nodeId.
      node?.addReference(Reference(it, Identifiers.Organizes, nda.nodeId.expanded(), Reference.Direction.INVERSE))
    }

    context.success(space.nodeManager.getReferences(nodeId))
  }
}
