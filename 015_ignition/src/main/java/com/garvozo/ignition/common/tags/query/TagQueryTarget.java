package com.garvozo.ignition.common.tags.query;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.query.conditions.TypeHierarchyContext;

/**
 * Interface that acts as an abstraction over the underlying objects returned in browse results in order to
 * allow filters and other evaluations to be applied without knowing the exact type of node that you are dealing
 * with.
 */
public interface TagQueryTarget extends TypeHierarchyContext {

    /**
     * Gets the underlying PropertySet implementation that contains the properties that are available for this
     * given browse node.
     * <p>
     * Example properties ... NAME, TYPE_ID, PATH, etc.
     * @return The backing property set for the underlying node
     */
    PropertySet getPropertyModel();

    /**
     * Gets the value of a property on the node.
     * @param property The property to retrieve
     * @return The value of the property on the node.
     */
    <T> T getPropertyValue(Property<T> property);

    <T> T getPropertyValueOrElse(Property<T> property, T other);

    /**
     * Gets the type NodeDescription model for the node that was retrieved.
     * @return The NodeDescription class type for this node.
     */
    NodeDescription getNodeDescription();

    /**
     * Gets the tag path for the node in question.
     * @return The Path object representing the tag path for the node in question
     */
    TagPath getPath();

    /**
     * Identifies the node separately from getPath. Because this interface extends
     * TypeHierarchyContext, a condition that is given only the target can read its properties and
     * also resolve how its type inherits.
     */
    NodeId getNodeId();
}
