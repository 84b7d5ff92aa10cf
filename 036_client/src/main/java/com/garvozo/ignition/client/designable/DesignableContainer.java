/*
 * Declares what a named container tied to a resource path must offer: property-change listener
 * registration, with and without a property name, and a store of client properties by key.
 */
package com.garvozo.ignition.client.designable;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.beans.PropertyChangeListener;

public interface DesignableContainer {

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    String getName();

    ResourcePath getResourcePath();

    /**
     * Keys and values are plain Objects, so callers must cast what they read back.
     */
    Object getClientProperty(Object key);

    void putClientProperty(Object key, Object value);

}
