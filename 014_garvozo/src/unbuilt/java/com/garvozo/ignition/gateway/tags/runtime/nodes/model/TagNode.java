/*
 * Declares what the gateway can do with a single tag node: identity and ownership, start and
 * shutdown, property and edit-model access, configuration, path handling, browsing, saving and
 * deleting, and permissions. Almost all members are abstract. The logic here is in default
 * methods: the security-aware browse overload reads getReadPermissions, asks
 * TagPermissionsUtil.hasAccess, and only then delegates to the plain browse. The permission and
 * read-only accessors return empty unless an implementation overrides them.
 */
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
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Interface representing imparative actions available for a tag in the gateway.
 **/
public interface TagNode extends Node, BrowsableNode {

    @Nonnull
    String getName();

    NodeId getId();

    StructureNode getOwner();

    void setOwner( StructureNode node );

    @Nonnull
    TagObjectType getCoreType();

    boolean isInheritedNode();

    boolean isValid();

    boolean isStarted();

    boolean isEnabled();

    void startup();

    void shutdown( ShutdownReason reason );

    TagPropertyModel getPropertyModel();

    <T> T getPropertyValue( Property<T> property ) throws PropertyNotFoundException;

    Optional<PropertyValueSource> getExpressionBindablePropertyModel();

    /**
     * Return the value to display for tag editing. This may differ from the property model.
     */
    TagConfigurationModel getEditModel( boolean exportable );

    void onInheritedPropertiesChanged( Collection<Property<?>> propertyCollection );

    boolean configureTag( BoundPropertySet data );

    void setInheritedConfiguration( TagPropertyModel model );

    boolean isPathValid();

    TagPath getPath();

    void onPathChanged();

    @Override
    NodeDescription getBrowseInfo();

    /**
     * Plain browse with no security check; the overload below wraps it with a read-access test and
     * passes all four arguments through unchanged.
     */
    QualityCode browse( List<NodeDescription> results, BrowseFilter filter, int startingOffset, AtomicInteger currentOffset );

    // Browses only when the security context has read access; otherwise returns Good without adding results.
    default QualityCode browse( List<NodeDescription> results, BrowseFilter filter, int startingOffset, AtomicInteger currentOffset,
                                SecurityContext securityContext ) {

        // An empty Optional becomes null here, so hasAccess alone decides what a node without its
        // own read permissions allows; with the default getReadPermissions this is always the null
        // case.
        PermissionsConfig permissions = getReadPermissions().orElse( null );
        if ( TagPermissionsUtil.hasAccess( securityContext, permissions ) ) {
            return browse( results, filter, startingOffset, currentOffset );
        } else {
            // Denied access still reports Good, so the caller sees this node as adding nothing
            // rather than as a failure, and results and currentOffset are left untouched.
            return QualityCode.Good;
        }
    }

    void save();

    void delete();

    void onPathValidityChanged();

    int getNodeOrderRanking();

    void reinitialize();

    /**
     * Empty by default; the security-aware browse reads this, so overriding it is how a node
     * limits who can browse it.
     */
    default Optional<PermissionsConfig> getReadPermissions() {
        return Optional.empty();
    }

    /**
     * Empty by default; nothing in this interface reads it.
     */
    default Optional<PermissionsConfig> getWritePermissions() {
        return Optional.empty();
    }

    /**
     * Empty by default, which leaves the read-only setting undeclared rather than false.
     */
    default Optional<Boolean> isReadOnly() {
        return Optional.empty();
    }

    void markAsDuplicate();
}
