/*
 * Broadcasts PropertyChangeEvents with a property name and old and new values to registered
 * listeners, newest first.
 */
package com.garvozo.ignition.designer.event;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class PropertyChangeEventSupport<T> extends EventSupport<T, PropertyChangeListener> {


    public PropertyChangeEventSupport(T source) {
        super(source, PropertyChangeListener.class);
    }

    public void firePropertyChange(String property, Object oldValue, Object newValue) {
        // Fires even when old and new values are equal; no comparison is made.
        PropertyChangeEvent event = new PropertyChangeEvent(getSource(), property, oldValue, newValue);
        notifyListeners(notifier -> notifier.propertyChange(event));
    }

}
