/*
 * Looks up the access levels of the node that a WriteValue targets.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.nodes.VariableNode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class NodeAccessLevelKey(val space: LegacyDriverAdapter<*>.DriverAddressSpace) :
    (WriteValue) -> Set<AccessLevel> {
    /**
     * A node missing from nodeManager, or one that is not a VariableNode, falls back to READ_ONLY;
     * otherwise its accessLevel value is decoded by AccessLevel.fromValue.
     */
    override operator fun invoke(wv: WriteValue): Set<AccessLevel> = with(space) {
        (nodeManager[wv.nodeId] as? VariableNode)?.accessLevel?.let(AccessLevel::fromValue) ?: AccessLevel.READ_ONLY
    }
}
