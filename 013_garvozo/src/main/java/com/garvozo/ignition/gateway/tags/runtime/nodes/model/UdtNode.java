/*
 * Adds two broadcasts to the structure-node contract for UDT nodes: property changes on one
 * member, optionally pushed deeper, and batches of added, removed or fully modified members.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.NodeId;

import java.util.Collection;
import java.util.List;

public interface UdtNode extends StructureNode {

    void fireMemberPropertiesChanged(NodeId childId, Collection<Property<?>> changedProperties, boolean notifyDeep);

    void fireMembersChanged(
        NodeId definitionId,
        NodeId definitionSourceId,
        List<TagNode> addedChildren,
        List<NodeId> childrenRemoved,
        List<NodeId> fullyModifiedChildren
    );

}
