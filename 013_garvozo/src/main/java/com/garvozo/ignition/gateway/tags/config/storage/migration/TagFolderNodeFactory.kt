/*
 * Singleton function object that creates a new NonMemberNode for each NodeId, fitting the (NodeId)
 * -> NonMemberNode shape.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.common.tags.NodeId
import com.garvozo.ignition.gateway.tags.config.storage.migration.nodes.NonMemberNode

internal object TagFolderNodeFactory : (NodeId) -> NonMemberNode {
    override fun invoke(id: NodeId): NonMemberNode {
        return NonMemberNode(id)
    }
}
