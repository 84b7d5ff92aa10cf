/*
 * Keeps a complex tag's parameters in a nested ParameterModel alongside its ordinary properties.
 * Parameter sources and the change listener given to the outer model are passed on to the nested
 * one. Whenever the Parameters property is loaded or changes, it is first verified and then set as
 * the nested model's local parameters. For UDT instances, verification stores non-inherited
 * parameter values aside as overrides and puts them back once those parameters are inherited. The
 * nested model answers lookups from its own values, falls back to the bound parameter source, and
 * re-broadcasts each change to its own subscribers.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public class ComplexExecutableTagPropertyModel extends ExecutableTagPropertyModel {

    /**
     * Created with the same owner as this model, and uses this outer model as its source of
     * system-defined properties.
     */
    protected ParameterModel params;

    /**
     * Values kept aside from UDT instance parameters; reset to null whenever it empties.
     */
    private Set<PropertyValue> parameterOverrides;

    public ComplexExecutableTagPropertyModel(TagNode owner) {
        super(owner);

        params = new ParameterModel(owner, this);
    }

    public ObservablePropertySource getParameterModel() {
        return params;
    }

    /**
     * The outer and nested models are given the same binding source.
     */
    @Override public void setParameters(ObservablePropertySource bindingSource) {
        super.setParameters(bindingSource);
        params.setParameters(bindingSource);
    }

    @Override public void setChangeListener(Consumer<Collection<Property<?>>> changeListener) {
        super.setChangeListener(changeListener);

        params.setChangeListener(changeListener);
    }

    /**
     * Parameters are verified, loaded into the nested model and started before the outer model
     * initializes its own bindings.
     */
    @Override protected void initializeBindings() {

        BoundPropertySet parameters = get(WellKnownTagProps.Parameters);
        verifyParameters(parameters);

        params.setLocal(parameters);
        params.startup();

        super.initializeBindings();
    }

    /**
     * Skipped unless the tag is a UDT instance. The first pass puts stored overrides back into the
     * set for parameters that are now inherited, removing them from storage. The second pass moves
     * every non-inherited value out of the set into storage.
     */
    private void verifyParameters(BoundPropertySet parameters) {
        // we only do this for udt instances
        if (get(WellKnownTagProps.TagType) != TagObjectType.UdtInstance) {
            return;
        }

        if (parameters != null && parameterOverrides != null) {
            // put stored overrides back for every parameter that is now inherited.
            // note this doesn't perform any type checking. this could lead to a bad value
            // if there is a type mismatch between the stored override and the member types.
            for (Iterator<PropertyValue> iterator = parameterOverrides.iterator(); iterator.hasNext(); ) {
                PropertyValue next = iterator.next();
                if (parameters.isInherited(next.getProperty())) {
                    parameters.set(next);
                    iterator.remove();
                }
            }
            if (parameterOverrides.isEmpty()) {
                parameterOverrides = null;
            }
        }

        // if we have parameters present, move the non-inherited values aside;
        // they will be interpreted as overrides.
        if (parameters != null) {
            // Iterates over a copy because matching entries are removed from the set inside the
            // loop.
            for (PropertyValue pv : new ArrayList<>(parameters.getValues())) {
                if (!parameters.isInherited(pv.getProperty())) {
                    if (parameterOverrides == null) {
                        parameterOverrides = new HashSet<>();
                    }
                    parameterOverrides.add(pv);
                    parameters.remove(pv.getProperty());
                }
            }
        }
    }

    /**
     * Parameter binding is answered entirely by the nested model.
     */
    @Override protected ObservablePropertySource getParametersForBinding(boolean forceParentParameters) {
        return params.getParametersForBinding(forceParentParameters);
    }

    @SuppressWarnings("unchecked")
    @Override protected void handlePropertyChangesInternal(Collection<Property<?>> changedProperties) {
        // Parameters are re-verified and reloaded only when the Parameters property itself
        // changed. Every change set is still forwarded to the nested model afterwards.
        if (changedProperties.contains(WellKnownTagProps.Parameters)) {

            BoundPropertySet parameters = get(WellKnownTagProps.Parameters);
            verifyParameters(parameters);

            params.setLocal(parameters);
        }

        // forward the changes to the parameter model
        params.notifySystem(changedProperties);

        super.handlePropertyChangesInternal(changedProperties);
    }

    /**
     * Individual Parameter properties are routed to the nested model, and the Parameters
     * collection property is absorbed. Everything else goes to the superclass.
     */
    @Override protected void manageProperty(Property<?> p) {
        boolean handled = false;

        if (p instanceof Parameter) {
            params.onPropertiesChanged(Arrays.asList(p));
            handled = true;
        }
        if (WellKnownTagProps.Parameters.equals(p)) {
            handled = true;
        }


        if (!handled) {
            super.manageProperty(p);
        }
    }

    /**
     * Parameter view of a complex tag that other models can subscribe to and bind against.
     */
    protected static class ParameterModel extends ExecutableTagPropertyModel
        implements ObservablePropertySource, ObservablePropertySource.PropertyInteractionListener {

        /**
         * Tracks the listeners that subscribed to this model as an ObservablePropertySource.
         */
        private final ObservablePropertyChangeSupport changeSupport = new ObservablePropertyChangeSupport();
        private final ExecutableTagPropertyModel source;

        public ParameterModel(TagNode owner, ExecutableTagPropertyModel source) {
            super(owner);
            this.source = source;
        }

        /**
         * Forcing parent parameters returns the inherited localParameters; otherwise this model,
         * with its own values and fallback, is used.
         */
        @Override protected ObservablePropertySource getParametersForBinding(boolean forceParentParameters) {
            return forceParentParameters ? localParameters : this;
        }

        @SuppressWarnings("unchecked")
        public void notifySystem(Collection<Property<?>> property) {
            localParameters.notifySystem(property);
        }

        /**
         * System-defined properties are read from the outer model so both models agree.
         */
        @Override protected <T> T getSystemDefinedProperty(Property<T> prop) {
            return source.getSystemDefinedProperty(prop);
        }

        /**
         * Each changed property is dispatched normally and also pushed to every subscriber of this
         * model.
         */
        @Override protected void dispatchPropertiesChanged(Collection<Property<?>> properties) {
            super.dispatchPropertiesChanged(properties);

            if (properties != null) {
                for (Property<?> p : properties) {
                    changeSupport.notify(p);
                }
            }
        }

        /**
         * A property counts as present if it is in this model or in the bound parameter source.
         */
        @Override public boolean contains(Property<?> prop) {
            return super.contains(prop) || (getParameters() != null && getParameters().contains(prop));
        }

        @SuppressWarnings("unchecked")
        @Override public @Nullable BoundValue getBoundValue(Property<?> prop) {
            // For a bound parameter the original BoundValue is returned rather than its current
            // value.
            if (prop instanceof Parameter parameter) {
                ParameterValue pv = get(parameter);
                // this is a bound parameter, pass the _original_ bound value to the executable node
                if (pv != null && pv.isBound()) {
                    return (BoundValue) pv.getValue();
                }
            }
            return super.getBoundValue(prop);
        }

        /**
         * Lookup order is: this model's own values, then the bound parameter source, then the
         * property default (or orElse). For example, a property missing locally with no source
         * returns prop.getDefaultValue() when orDefault is true.
         */
        @Override protected <T> @Nullable T getImpl(Property<T> prop, T orElse, boolean orDefault) {
            if (super.contains(prop)) {
                return super.getImpl(prop, orElse, orDefault);
            } else if (getParameters() != null) {
                if (orDefault) {
                    return getParameters().getOrDefault(prop);
                } else {
                    return getParameters().getOrElse(prop, orElse);
                }
            } else {
                if (orDefault) {
                    return prop.getDefaultValue();
                } else {
                    return orElse;
                }
            }
        }

        @SuppressWarnings("unchecked")
        @Override public void setParameters(ObservablePropertySource bindingSource) {
            // This model unsubscribes from the old source before subscribing to the new one, so it
            // never listens to both. Changes from the new source then arrive through
            // propertyChanged.
            if (getParameters() != null) {
                getParameters().unsubscribe(ALL_PROP, this);
            }
            if (bindingSource != null) {
                bindingSource.subscribe(ALL_PROP, this);
            }

            super.setParameters(bindingSource);
        }

        /**
         * Changes from the bound source are re-broadcast to this model's own subscribers.
         */
        @Override public void propertyChanged(Property<?> prop) {
            changeSupport.notify(prop);
        }

        @Override public void subscribe(Property<?> prop, PropertyInteractionListener listener) {
            changeSupport.subscribe(prop, listener);
        }

        @Override public void unsubscribe(Property<?> prop, PropertyInteractionListener listener) {
            changeSupport.unsubscribe(prop, listener);
        }

    }
}
