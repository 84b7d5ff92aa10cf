package com.garvozo.ignition.gateway.tags.evaluation.nodes;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

import java.util.Optional;

/**
 * Gives a single node access to its provider, identity, path and property model, along with script
 * dispatch and persistence.
 */
public interface NodeContext {
    ProviderContext getProviderContext();

    NodeId getId();

    TagPath getPath();

    BoundPropertySet getPropertyModel();

    /**
     * Empty when the node has no property model that can take expression bindings.
     */
    Optional<PropertyValueSource> getExpressionBindablePropertyModel();

    boolean isLeased();

    /**
     * Context used when parsing expressions bound to this node.
     */
    ExpressionParseContext getExpressionParseContext();

    /**
     * Invoke script event dispatch with some arguments
     *
     * @param event event to fire
     * @param args  arguments passed to the event
     */
    void dispatchScriptEvent(String event, Object... args);

    /**
     * Persist the value of the given property not via the property model.
     *
     * @param prop  property to persist
     * @param value value of this property
     */
    <T> void persistProperty(Property<T> prop, T value);

    /**
     * Return a boolean indicating if the given property is derived from dynamic inputs such as expressions or scripting.
     *
     * @param prop property to check
     * @return a boolean indicating if the property is dynamic.
     */
    boolean isPropertyDynamic(Property<?> prop);

    /**
     * Persist whatever is needed to the backing storage.
     */
    void save();
}
