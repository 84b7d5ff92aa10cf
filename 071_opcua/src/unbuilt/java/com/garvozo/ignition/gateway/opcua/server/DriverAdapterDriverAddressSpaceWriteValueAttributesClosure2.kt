/*
 * Looks up the access levels of the node that a write targets.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.nodes.VariableNode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class DriverAdapterDriverAddressSpaceWriteValueAttributesClosure2(
  private val space: DriverAdapter.DriverAddressSpace
) : (WriteValue) -> Set<AccessLevel> {
  /**
   * A missing node, a non-variable node and a null access level all fall back to READ_ONLY.
   */
  override fun invoke(wv: WriteValue): Set<AccessLevel> =
    (space.nodeManager.get(wv.nodeId) as? VariableNode)?.accessLevel?.let { AccessLevel.fromValue(it) }
      ?: AccessLevel.READ_ONLY
}
