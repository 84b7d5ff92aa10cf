/*
 * Extends the UDT node with the calls a subtype receives from its super type: property changes,
 * membership changes, a type rename and inherited configuration. getMemberNodes returns an empty
 * immutable list unless an implementation overrides it, so callers must not add to it.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public interface UdtSubTypeNode extends UdtNode {


    int getHierarchyRank();

    default List<TagNode> getMemberNodes() {
        return Collections.emptyList();
    }

    @Override
    void setInheritedConfiguration( TagPropertyModel propertyModel );

    void onTypeNameRefactor( String newTypeName );

    void onSuperPropertiesChanged( NodeId node, Collection<Property<?>> updates );

    void onSuperMembersChanged( NodeId parentId, List<TagNode> addedNodes, List<NodeId> removedNodes,
                                List<NodeId> updatedNodes );

}
