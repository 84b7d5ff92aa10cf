/*
 * Combines the tag and structure-node contracts, so one node acts as a tag and also holds child
 * nodes, and adds two calls that fire member property changes and membership changes.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.NodeId;

import java.util.Collection;
import java.util.List;

public interface UdtNode extends TagNode, StructureNode {


    void fireMemberPropertiesChanged( NodeId memberId, Collection<Property<?>> propChanges, boolean isNew );

    void fireMembersChanged( NodeId oldOwnerId,
                             NodeId exportId,
                             List<TagNode> added,
                             List<NodeId> removed,
                             List<NodeId> updated );

}
