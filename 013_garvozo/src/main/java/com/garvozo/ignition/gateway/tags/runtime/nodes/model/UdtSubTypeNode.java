/*
 * Extends the UDT node contract with callbacks a UDT subtype receives when its parent type's id,
 * inherited configuration, properties or members change.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public interface UdtSubTypeNode extends UdtNode {

    /**
     * Defaults to an empty list, so implementations that hold members must override this to expose
     * them.
     */
    default List<TagNode> getMemberNodes() {
        return Collections.emptyList();
    }

    @Override
    void setInheritedConfiguration(TagPropertyModel inheritedConfig);

    void updateParentTypeId(String newParentTypePathString);

    void onSuperPropertiesChanged(NodeId nodeId, Collection<Property<?>> properties);

    void onSuperMembersChanged(NodeId nodeId, List<TagNode> addedNodes, List<NodeId> removedNodes, List<NodeId> membersFullyModified);

}
