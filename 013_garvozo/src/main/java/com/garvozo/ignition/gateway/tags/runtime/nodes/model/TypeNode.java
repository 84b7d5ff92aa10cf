package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Collection;
import java.util.List;

/**
 * A type definition in the UDT type hierarchy that publishes member and property changes to
 * dependant nodes.
 */
public interface TypeNode {

    TypeNode getParentType();

    void notifyParentTypeChanged();

    NodeId getId();

    TagPath getTypeId();

    boolean isValid();

    void detach();

    /**
     * Number of nodes that currently depend on this type.
     */
    int getDependantCount();

    /**
     * The three lists report members added, removed and fully modified in one notification.
     */
    void publishMembersChanged(List<TagNode> addedNodes, List<NodeId> removedNodes, List<NodeId> membersFullyModified);

    /**
     * Publishes across the type hierarchy that this node has seen an invalid overriding property change.
     */
    void publishPropertiesChanged(NodeId id, Collection<Property<?>> changedProperties);
}
