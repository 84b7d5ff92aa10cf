/*
 * Customizes Milo's NodeFactory so that nodes instantiated under Server_ServerRedundancy keep the
 * well-known ids from Identifiers; any other root, and any other path below it, falls back to the
 * base implementation.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.sdk.server.nodes.factories.BrowsePath
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

class RedundancyNodeFactory internal constructor(
    context: UaNodeContext
) : NodeFactory(context) {
    // children of ServerRedundancy get their standard node ids
    override fun instanceNodeId(rootNodeId: NodeId, browsePath: BrowsePath): NodeId {
        val isRedundancy = (rootNodeId == Identifiers.Server_ServerRedundancy)
        return if (isRedundancy) {
            // Paths are namespace-qualified strings like "/0:RedundancySupport"; exact equality
            // means only these two direct children match.
            when (browsePath.join()) {
                "/0:RedundancySupport" -> Identifiers.Server_ServerRedundancy_RedundancySupport
                "/0:ServerUriArray" -> Identifiers.Server_ServerRedundancy_ServerUriArray
                else -> super.instanceNodeId(rootNodeId, browsePath)
            }
        } else super.instanceNodeId(rootNodeId, browsePath)
    }
}
