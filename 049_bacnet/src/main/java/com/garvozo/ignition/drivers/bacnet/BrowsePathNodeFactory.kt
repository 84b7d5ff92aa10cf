/*
 * Gives each node created under a root a NodeId in the root's namespace, with the browse path,
 * joined by dots, appended to the root's identifier.
 */
package com.garvozo.ignition.drivers.bacnet

import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.sdk.server.nodes.factories.BrowsePath
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

class BrowsePathNodeFactory internal constructor(
    context: UaNodeContext
) : NodeFactory(context) {
    override fun instanceNodeId(rootNodeId: NodeId, browsePath: BrowsePath): NodeId {
        // No separator is put between the root identifier and the joined path.
        val identifier = String.format("%s%s", rootNodeId.identifier, browsePath.join(".", false))
        return NodeId(rootNodeId.namespaceIndex, identifier)
    }
}
