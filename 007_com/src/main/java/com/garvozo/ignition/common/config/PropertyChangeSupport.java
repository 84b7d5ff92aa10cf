/*
 * Keeps change listeners in a map keyed by property name, where the empty-string key holds
 * listeners that hear every property, and notifies them when a property's value changes.
 * Registering by Property object and registering by name both end up in the same String-keyed
 * lists, and a null property or name means the global list. All map access locks the map itself,
 * while listener callbacks run outside that lock.
 */
package com.garvozo.ignition.common.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom implementation of PropertyChangeSupport that is much less stiff, self-synchronizing and can fire change
 * events for global or property specific observers.
 */
public class PropertyChangeSupport {

    private final Map<String, List<PropertyChangeListener>> listeners = new HashMap<>();

    public PropertyChangeSupport() {

    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        addPropertyChangeListener("", listener);
    }

    public void addPropertyChangeListener(Property<?> property, PropertyChangeListener listener) {
        addPropertyChangeListener(property == null ? "" : property.getName(), listener);
    }

    /**
     * Lists allow duplicates: adding the same listener twice makes it fire twice, and each removal
     * drops one occurrence.
     */
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        synchronized (listeners) {
            listeners.computeIfAbsent(property == null ? "" : property, k -> new ArrayList<>()).add(listener);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        removePropertyChangeListener("", listener);
    }

    public void removePropertyChangeListener(Property<?> property, PropertyChangeListener listener) {
        removePropertyChangeListener(property == null ? "" : property.getName(), listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        synchronized (listeners) {
            String key = property == null ? "" : property;
            List<PropertyChangeListener> l = listeners.get(key);
            if (l != null) {
                l.remove(listener);
                // Emptied lists are dropped so the map only holds keys that still have listeners.
                if (l.isEmpty()) {
                    listeners.remove(key);
                }
            }
        }
    }

    /**
     * Unlike registration, this needs a non-null property because its name is read directly.
     * Listeners for that property run before global ones, and an exception thrown by a listener
     * propagates and skips the remaining ones.
     */
    public void firePropertyChange(Property<?> property, Object oldValue, Object newValue) {
        PropertyChangeListener.PropertyChangeEvent e = new PropertyChangeListener.PropertyChangeEvent(
            property,
            oldValue,
            newValue
        );

        List<PropertyChangeListener> propListeners;
        List<PropertyChangeListener> globalListeners;

        // Only the lookups and copies are locked. The copies are iterated outside the lock, so a
        // listener added or removed for the same key during a fire does not disturb the iteration.
        synchronized (listeners) {
            propListeners = listeners.get(property.getName());
            globalListeners = listeners.get("");
            propListeners = propListeners == null ? null : new ArrayList<>(propListeners);
            globalListeners = globalListeners == null ? null : new ArrayList<>(globalListeners);
        }
        if (propListeners != null) {
            propListeners.forEach(pl -> pl.propertyChange(e));
        }
        if (globalListeners != null) {
            globalListeners.forEach(pl -> pl.propertyChange(e));
        }
    }
}
