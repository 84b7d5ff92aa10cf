package com.garvozo.ignition.client.jsonedit.change;

import java.beans.PropertyChangeEvent;

/**
 * A PositionChangeEvent is the same as a normal property change event, but it also tracks the old and new indexes at which
 * the change applies. This is primarily interesting for child listeners iterating an array.
 */
public class PositionChangeEvent extends PropertyChangeEvent {
    /**
     * Both indexes are stored exactly as given; nothing here checks their range or that they
     * differ from each other.
     */
    public final int oldIndex;
    public final int newIndex;

    public PositionChangeEvent(Object source,
                               String propertyName,
                               Object oldValue,
                               Object newValue,
                               int oldIndex,
                               int newIndex) {
        super(source, propertyName, oldValue, newValue);
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }
}
