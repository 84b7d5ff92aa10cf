/*
 * Declares a node in a type hierarchy: it reports its parent type, hierarchy rank and dependant
 * count, can be told its parent changed or be detached, and publishes member changes (added nodes,
 * removed and updated ids) and dirtied properties.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Collection;
import java.util.List;

public interface TypeNode {

    TypeNode getParentType();

    void notifyParentTypeChanged();

    NodeId getId();

    TagPath getTypeId();

    boolean isValid();

    int getHierarchyRank();

    void detach();

    int getDependantCount();

    void publishMembersChanged( List<TagNode> addedNodes, List<NodeId> removed, List<NodeId> updated );

    void publishPropertiesChanged( NodeId parentId, Collection<Property<?>> dirtied );
}
