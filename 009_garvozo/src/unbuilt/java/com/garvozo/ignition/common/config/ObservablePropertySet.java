package com.garvozo.ignition.common.config;

import java.beans.PropertyChangeListener;

/**
 * A {@link PropertySet} that is observable by third parties for changes in property values.
 */
public interface ObservablePropertySet extends PropertySet {

    /**
     * Notifies the listener of changes to every property; events are named by the property's name.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Matching is by property name, so distinct properties that share a name notify the same
     * listeners.
     */
    void addPropertyChangeListener(Property<?> property, PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(Property<?> property, PropertyChangeListener listener);

}
