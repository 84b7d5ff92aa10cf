package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagConfiguration;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagConfigResult;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * A node that can own children, such as a folder or UDT, and that creates, registers, renames and
 * removes them.
 */
public interface StructureNode extends TagNode {

    @Override
    NodeId getId();

    @Override
    StructureNode getOwner();

    /**
     * @return True if the node has been started, and has had its properties configured successfully.
     */
    @Override
    boolean isValid();

    /**
     * @return True if this node is explicitly or inherit-ably enabled. This may not include whether parent folders are explicitly enabled.
     */
    @Override
    boolean isEnabled();

    /**
     * @return True if this node and all its parents are enabled. This also returns true if there are no change-listeners bound for this node's "enabled" property.
     */
    default boolean shouldBeEnabled() {
        // The default only reports this node's own enabled state; implementations that track
        // parent folders override it.
        return isEnabled();
    }

    /**
     * @return True if the tag-path for this node is considered valid. ie: all coordinates specified in a tag path are valid, as well as this
     *     nodes' owner also being path-valid.
     */
    @Override
    boolean isPathValid();

    @Override
    TagPath getPath();

    /**
     * Returns null when no child has the given name.
     */
    @Nullable TagNode getChildTag(String childName);

    /**
     * Returns null when no child has the given id.
     */
    @Nullable TagNode getChildTag(NodeId childId);

    /**
     * Same as getChildren(false), so children are not resolved.
     */
    default Collection<TagNode> getChildren() {
        return getChildren(false);
    }

    /**
     * Return the current collection of all children of this node.
     *
     * @param resolve Whether to resolve the given node.
     */
    Collection<TagNode> getChildren(boolean resolve);

    /**
     * Informs this node that a potential new child may be requesting activation as a child. Requires that the child's ID be unique, and that the
     * childs parent be set to this node.
     */
    void registerChild(TagNode child);

    /**
     * Instructs this node to delete a child; deleteConfig controls whether the child's stored
     * config is removed too.
     */
    void removeChild(NodeId childId, boolean deleteConfig);

    boolean allowsNewChildren();

    /**
     * Is invoked to create a new child node, or to re-configure an existing child node.
     *
     * @param id the id of the child to create
     * @param baseTypeId the type of "base" child tag to create. If null, an atomic tag will be created as a "base" tag.
     * @param objectType the object-type of the "base" tag. If null, an atomic tag will be created.
     * @param childPropertySet the initial properties that should be set on the created child.
     * @param resourceTagConfiguration an overriding resource configuration to use for the configured child. This is an optional argument.
     */
    TagConfigResult configureChild(
        NodeId id,
        NodeId baseTypeId,
        TagObjectType objectType,
        BoundPropertySet childPropertySet,
        @Nullable ResourceTagConfiguration resourceTagConfiguration
    );

    /**
     * Informs this node that a child has been deleted. This is usually invoked by children of this node that have been deleted. See
     * {@link #removeChild(NodeId, boolean)} for instructing this node to delete a child.
     */
    void notifyChildDeleted(TagNode child);

    /**
     * Provider context shared with the children this node creates.
     */
    GatewayProviderContext getProviderContext();

    /**
     * Called after a child is renamed so lookups by the old name can be updated.
     */
    void updateChildName(NodeId updatedNodeId, String oldName);
}
