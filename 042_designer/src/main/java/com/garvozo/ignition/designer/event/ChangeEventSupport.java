/*
 * Wraps EventSupport to broadcast Swing ChangeEvents whose source is the object given at
 * construction.
 */
package com.garvozo.ignition.designer.event;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChangeEventSupport<T> extends EventSupport<T, ChangeListener> {

    public ChangeEventSupport(T source) {
        super(source, ChangeListener.class);
    }

    public void fireChange() {
        // One event instance is shared by all notified listeners.
        ChangeEvent event = new ChangeEvent(getSource());
        notifyListeners(notifier -> notifier.stateChanged(event));
    }

}
