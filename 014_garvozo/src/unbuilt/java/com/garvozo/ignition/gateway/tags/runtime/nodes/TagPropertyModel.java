/*
 * Property set for a tag that, on a non-empty change set, runs a subclass hook and then hands the
 * same collection to one optional listener. Parameters, startup and shutdown do nothing here, and
 * getParameters returns null.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes;

import com.garvozo.ignition.common.config.BoundExtendedPropertySet;
import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.Property;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Base class for the runtime properties definition / manager for a tag.
 */
public class TagPropertyModel extends BoundExtendedPropertySet {
    /**
     * Holds one listener; setting another replaces it, and null turns dispatch off.
     */
    private Consumer<Collection<Property<?>>> changeListener = null;

    public void setParameters(ObservablePropertySource parameters) {
    }

    public ObservablePropertySource getParameters() {
        return null;
    }

    /**
     *
     * @param changedProperties The properties that have been updated.
     */
    public void onPropertiesChanged(Collection<Property<?>> changedProperties) {
        // Null or empty change sets stop here, so neither the hook nor the listener sees them.
        if (changedProperties == null || changedProperties.isEmpty())
            return;
        // The subclass hook runs before the listener is told.
        handlePropertyChangesInternal(changedProperties);
        dispatchPropertiesChanged(changedProperties);
    }

    protected void handlePropertyChangesInternal(Collection<Property<?>> changedProperties) {
    }

    public void startup() {

    }

    public void shutdown() {

    }

    // listener notified with the changed properties
    public void setChangeListener(Consumer<Collection<Property<?>>> changeListener) {
        this.changeListener = changeListener;
    }

    protected void dispatchPropertiesChanged(Collection<Property<?>> properties) {
        if (changeListener != null && properties != null) {
            changeListener.accept(properties);
        }
    }
}
