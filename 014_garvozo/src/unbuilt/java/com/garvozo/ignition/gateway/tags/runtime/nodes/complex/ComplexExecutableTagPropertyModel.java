package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * This will extend the executable model, but support nested UDT scoped parameters
 */
public class ComplexExecutableTagPropertyModel extends ExecutableTagPropertyModel {

    /**
     * The parameter model that contains the scoped parameters
     */
    protected ParameterModel params;

    public ComplexExecutableTagPropertyModel(TagNode owner) {
        super(owner);
        // The parameter model reads system properties from this model, so both must share the same
        // owner.
        params = new ParameterModel(owner, this);
    }

    /**
     * This will fetch the model that should be used for any nested folders or members. This is
     * necessary so that each object can store nested parameters.
     *
     * @return Scoped parameter model of this property
     */
    public ObservablePropertySource getParameterModel() {
        return params;
    }

    /**
     * This is called automatically when a folder sources parameters from the parent
     * folder.
     *
     * @param bindingSource binding source
     */
    @Override
    public void setParameters(ObservablePropertySource bindingSource) {
        super.setParameters(bindingSource);
        // Both this model and the nested parameter model take the parent source, so nested members
        // see parent parameters through either.
        params.setParameters(bindingSource);
    }

    /**
     * This will update all children of this property model to also have
     * the given notification listener
     *
     * @param changeListener listener to add
     */
    @Override
    public void setChangeListener(Consumer<Collection<Property<?>>> changeListener) {
        super.setChangeListener(changeListener);
        // The nested model gets the same listener so changes to scoped parameters are reported
        // like ordinary property changes.
        params.setChangeListener(changeListener);
    }

    /**
     * This will set the local property set as source for the parameter model.
     * Once the local model is configured, then start the parameter model
     */
    @Override
    protected void initializeBindings() {
        BoundPropertySet parameters = get(WellKnownTagProps.Parameters);
        if (parameters != null) {
            // The parameter model is started only when a Parameters set exists; bindings are
            // initialised afterwards so they can resolve against the started parameters.
            params.setLocal(parameters);
            params.startup();
        }

        super.initializeBindings();
    }

    /**
     * This will get the set of parameters that should be associated with bindings and expressions
     */
    @Override
    protected ObservablePropertySource getParametersForBinding(boolean forceParentParameters) {

        return this.params.getParametersForBinding(forceParentParameters);
    }

    /**
     * This will update the internal parameter model to
     * match the new set of parameters
     *
     * @param changedProperties changed properties
     */
    @Override
    protected void handlePropertyChangesInternal(Collection<Property<?>> changedProperties) {
        if (changedProperties.contains(WellKnownTagProps.Parameters)) {
            // Replacing the Parameters set swaps the nested model's local source before the system
            // is told about the change.
            params.setLocal(get(WellKnownTagProps.Parameters));
        }
        // make sure we re-notify the underlying model for parameters that are unknown.
        params.notifySystem(changedProperties);
        super.handlePropertyChangesInternal(changedProperties);
    }

    @Override
    protected void manageProperty(Property<?> p) {
        boolean handled = false;
        // Individual parameters are routed to the nested model and the Parameters set itself is
        // consumed here; neither reaches the base handling.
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
     * This class will be used by the primary parameter model
     * to manage any nested parameter objects
     */
    protected static class ParameterModel extends ExecutableTagPropertyModel implements ObservablePropertySource, ObservablePropertySource.PropertyInteractionListener {

        /**
         * The change support for this observable
         */
        private final ObservablePropertyChangeSupport changeSupport = new ObservablePropertyChangeSupport();

        /**
         * The system source of all system properties
         */
        private final ExecutableTagPropertyModel source;

        public ParameterModel(TagNode owner, ExecutableTagPropertyModel source) {
            super(owner);
            this.source = source;
        }

        @Override
        protected ObservablePropertySource getParametersForBinding(boolean forceParentParameters) {
            // Forcing parent parameters returns localParameters (system parameters, then the
            // parent source), bypassing this model's local set.
            return forceParentParameters ? localParameters : this;
        }

        /**
         * This will notify the underlying system property source to ignore and properties not known
         *
         * @param property changed property
         */
        public void notifySystem(Collection<Property<?>> property) {
            localParameters.notifySystem(property);
        }

        @Override
        protected <T> T getSystemDefinedProperty(Property<T> prop) {
            // System properties always come from the owning model, not from the parameter model's
            // own state.
            return source.getSystemDefinedProperty(prop);
        }

        /**
         * This will iterate over all properties, notifying listeners of the system
         *
         * @param properties properties to be saved
         */
        @Override
        protected void dispatchPropertiesChanged(Collection<Property<?>> properties) {
            super.dispatchPropertiesChanged(properties);

            if (properties != null) {
                for (Property<?> p : properties) {
                    changeSupport.notify(p);
                }
            }

        }

        @Override
        public boolean contains(Property<?> prop) {
            // A property counts as present if it is local or known to the parent parameter source.
            return super.contains(prop) || (getParameters() != null && getParameters().contains(prop));
        }

        @Override
        public BoundValue getBoundValue(Property<?> prop) {
            if (prop instanceof Parameter) {
                Parameter p = (Parameter) prop;

                ParameterValue pv = (ParameterValue) get(p);

                // Only a bound parameter yields a binding; an unbound or missing one gives null.
                return pv != null && pv.isBound() ? (BoundValue) pv.getValue() : null;
            }

            return super.getBoundValue(prop);
        }

        @Nullable
        @Override
        protected <T> T getImpl(Property<T> prop, T orElse, boolean orDefault) {
            // Local values win; otherwise the parent source answers, and with no parent the
            // property default or the given fallback is used.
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

        @Override
        public void setParameters(ObservablePropertySource bindingSource) {
            // Moving the subscription from the old source to the new one ensures parent changes
            // are relayed from exactly one source.
            if (getParameters() != null) {
                getParameters().unsubscribe(ALL_PROP, this);
            }

            if (bindingSource != null) {
                bindingSource.subscribe(ALL_PROP, this);
            }

            super.setParameters(bindingSource);
        }

        /**
         * This will notify local listeners that a property has changed.
         *
         * @param prop property that changed
         */
        public void propertyChanged(Property<?> prop) {
            changeSupport.notify(prop);
        }

        @Override
        public void subscribe(Property<?> prop, PropertyInteractionListener listener) {
            changeSupport.subscribe(prop, listener);
        }

        @Override
        public void unsubscribe(Property<?> prop, PropertyInteractionListener listener) {
            changeSupport.unsubscribe(prop, listener);
        }

    }

}
