package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.config.storage.PersistentNode;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.resource.FolderResources;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Runtime tag node: a named, owned, persistable and browsable node with a property model,
 * lifecycle and permissions.
 */
public interface TagNode extends Node, BrowsableNode, PersistentNode {

    @NonNull String getName();

    NodeId getId();

    /**
     * The current owner of this tag instance. Owners can be UDTs, folders, or providers. This tag will have one of these types of owners. The
     * owner-node is not atomic for two reasons:<br>
     * <ul>
     *     <li>An entire subtree of a particular location can be moved in a single operation. The operation may occur over a different amount of time than it takes for a unit of computation, so the change to the parent's subtree versus the change to the children's parents is not
     *     atomic</li>
     *     <li>Subtrees shared by UDT-inheritance are linked by reference, and an entire resolved "type" can be changed all at once resulting in the
     *     same atomicity mismatch mentioned above.</li>
     * </ul>
     */
    StructureNode getOwner();

    void setOwner(StructureNode owner);

    /**
     * This is set by the instance that this node is being created through. The core-type of a node should be interpreted in the base-context of the
     * created node (or even the nearest canonical ancestor). For example, a UDT member can override a tag's core-type to a totally different type
     * than the type the UDT originally configured, but all core-type interpretation should still be done in the base-context of the UDT member.
     */
    @Override
    @NonNull
    TagObjectType getCoreType();

    /**
     * @return True if this node is automatically instantiated as an inherited node of an extending UDT parent definition tag (as opposed to being part
     *     of the UDT definition tag itself)
     */
    boolean isInheritedNode();

    /**
     * @return True if the node has been started.
     */
    boolean isValid();

    /**
     * @return If the node is considered to be in an operating state.
     */
    boolean isStarted();

    boolean isEnabled();

    /**
     * Starts up this tag, setting its quality to {@link QualityCode#Uninitialized}.
     */
    void startup();

    void shutdown(ShutdownReason reason);

    TagPropertyModel getPropertyModel();

    /**
     * @throws PropertyNotFoundException if the given property is not found in this or the super-config.
     */
    <T> T getPropertyValue(Property<T> property) throws PropertyNotFoundException;

    Optional<PropertyValueSource> getExpressionBindablePropertyModel();

    TagConfigurationModel getEditModel(boolean inherited);

    /**
     * Invoked by the upstream provider when one or more types of the given properties have been changed on a definition. This method will only be
     * invoked with arguments that the provider sends via its own
     * {@link com.garvozo.ignition.gateway.tags.read.TagGroupManager.TagNotifiable#fireNotifyPropertiesChanged(com.garvozo.ignition.common.tags.NodeId, java.util.Collection, boolean)}.
     * <br>
     * There are two cases for node sub-type that might arrive at this method. For full override and for uninitialized nodes, delegate to
     * {@code onSuperPropertiesChanged}. For nodes that are partially initialized, store the changed properties so they can be
     * "force-overwritten" on the config values if the configurable properties are changed later.
     *
     * @param changedProperties A set of properties that have changed inheritance mode and/or overridden values
     */
    void onInheritedPropertiesChanged(Collection<Property<?>> changedProperties);

    /**
     * Invoked by a provider at startup and later during operation. When invoked at startup, all the provided {@link BoundPropertySet} tying to this
     * node should be created and configured. The configuration specified by the "edit-mode" section of the config-resource will have already been
     * handled before this method was invoked.
     */
    boolean configureTag(@Nullable BoundPropertySet properties);

    /**
     * Invoked when a node's ({@code GatewayProviderContext} in turn) provider updates the inherited portion of a tag's configuration.
     */
    void setInheritedConfiguration(TagPropertyModel newEffectiveConfig);

    boolean isPathValid();

    TagPath getPath();

    void onParentPathChanged();

    @Override
    default NodeDescription getBrowseInfo() {
        // Browses with the default meta filter.
        return getBrowseInfo(BrowseFilter.Meta.DEFAULT);
    }

    NodeDescription getBrowseInfo(BrowseFilter.@Nullable Meta browseInfo);

    /**
     * The results of the browse operation.
     *
     * @param filter Returns a List of results that match this filter. This list will never contain more entities than what is specified by this
     *     filter.
     */
    QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int startingOffset, AtomicInteger currentOffset);

    /**
     * Browses only if the given security context has read access to this node.
     */
    default QualityCode browse(
            List<NodeDescription> results,
            BrowseFilter filter,
            int startingOffset,
            AtomicInteger currentOffset,
            SecurityContext securityContext
    ) {
        // No read permissions configured maps to null, which is handed on to the access check.
        PermissionsConfig readPermissions = getReadPermissions().orElse(null);

        // Without access the node is skipped but the result is still Good, so one unreadable node
        // does not fail the whole browse.
        if (TagPermissionsUtil.hasAccess(securityContext, readPermissions)) {
            return browse(results, filter, startingOffset, currentOffset);
        }
        else {
            return QualityCode.Good;
        }
    }

    /**
     * Persists this node's configuration.
     */
    void save();

    /**
     * Deletes this tag from its provider. This is the only method invoked on the tag-instance, and must perform the whole chain of deletes associated
     * with this tag.
     */
    default void delete() {
        // Deletes the stored config as well.
        delete(true);
    }

    /**
     * @param deleteConfig If true, the config-part for this tag will be deleted. The config-part of a tag should be kept if there are "similar"
     *     parts on the redundant instance.
     */
    void delete(boolean deleteConfig);

    /**
     * Called when isPathValid may have changed, for example after a parent's path changes.
     */
    void onPathValidityChanged();

    void reinitialize();

    /**
     * Defaults to empty, so nodes without their own permissions leave the browse access check to a
     * null config.
     */
    default Optional<PermissionsConfig> getReadPermissions() {
        return Optional.empty();
    }

    default Optional<PermissionsConfig> getWritePermissions() {
        return Optional.empty();
    }

    /**
     * Empty means this node does not decide read-only state itself.
     */
    default Optional<Boolean> isReadOnly() {
        return Optional.empty();
    }

    /**
     * Flags this node as a duplicate of another node.
     */
    void markAsDuplicate();

    /**
     * Returns the effective FolderResources object for this node.
     */
    FolderResources getFolderResources();
}
