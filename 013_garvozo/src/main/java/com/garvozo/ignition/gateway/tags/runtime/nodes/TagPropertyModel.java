/*
 * Adds a change hook to the bound property set. onPropertiesChanged ignores null or empty input,
 * lets a subclass react through handlePropertyChangesInternal, then passes the same collection to
 * the single registered listener. Parameters, startup and shutdown do nothing at this level.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes;

import com.garvozo.ignition.common.config.BoundExtendedPropertySet;
import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;

import java.util.Collection;
import java.util.function.Consumer;

public class TagPropertyModel extends BoundExtendedPropertySet {

    /**
     * Holds only one listener; setting another replaces it, and null stops dispatch.
     */
    private Consumer<Collection<Property<?>>> changeListener = null;

    public void setParameters(ObservablePropertySource bindingSource) {}

    public ObservablePropertySource getParameters() {
        return null;
    }

    public void onPropertiesChanged(Collection<Property<?>> properties) {
        if (properties == null || properties.isEmpty()) {
            return;
        }

        handlePropertyChangesInternal(properties);
        dispatchPropertiesChanged(properties);
    }

    //
    // Hooks for subclasses
    //

    protected void handlePropertyChangesInternal(Collection<Property<?>> changedProperties) {
        // subclasses should override
    }

    public void startup() {

    }

    public void shutdown() {

    }

    public void setChangeListener(Consumer<Collection<Property<?>>> changeListener) {
        this.changeListener = changeListener;
    }

    protected void dispatchPropertiesChanged(Collection<Property<?>> properties) {
        if (changeListener != null && properties != null) {
            changeListener.accept(properties);
        }
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        // Parsed as (parent present and property registered in the directory) or the superclass
        // result. So whenever a parent exists, any registered property counts as inherited.
        return parent != null
            && TagPropertyDirectory.getInstance().locateRegistered(prop) != null
            || super.isInherited(prop);
    }
}
