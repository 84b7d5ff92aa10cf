package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagConfigResult;

import java.util.Collection;

/**
 * A structural node is a node whose main job in life is to hold child nodes
 */
public interface StructureNode {

    NodeId getId();

    StructureNode getOwner();

    boolean isValid();

    boolean isEnabled();

    /**
     * Defaults to the current enabled state; implementations may override it to report what the
     * state ought to be.
     */
    default boolean shouldBeEnabled() {
        return isEnabled();
    }

    boolean isPathValid();

    // evaluates into the full path
    TagPath getPath();

    TagNode getChildTag( String name );

    TagNode getChildTag( NodeId nodeId );

    Collection<TagNode> getChildren();

    /**
     * Adds the node to this structure's children; getChildTag and getChildren find it afterwards.
     */
    void registerChild( TagNode nodes );

    /**
     * deleteStoredData selects whether the child's persisted data is deleted along with its
     * runtime entry.
     */
    void removeChild( NodeId nodeId, boolean deleteStoredData );

    /**
     * Lets callers check whether a child may be added before calling registerChild or
     * configureChild.
     */
    boolean allowsNewChildren();

    // Configures the child with the given id from the given data, optionally replacing the node with oldId.
    TagConfigResult configureChild( NodeId nodeId, NodeId oldId,
                                    TagObjectType type, BoundPropertySet data );

    // Called with the child node that's being deleted so it can be removed from child lists
    void notifyChildDeleted( TagNode nodes );

    // The provider context used by descendants of this node
    GatewayProviderContext getProviderContext();

    // When a child changes names, it notifies the parent through this call so the parent
    // can update its config data.
    void updateChildName( NodeId nodeId, String newName );
}
