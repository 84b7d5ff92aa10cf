package com.garvozo.ignition.common.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Base for models that tell {@link ChangeListener}s when their state changes. Subclasses call
 * {@link #fireStateChanged()} after each change.
 */
public abstract class AbstractChangeable {

    protected final EventListenerList listenerList = new EventListenerList();

    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    public ChangeListener[] getChangeListeners() {
        return listenerList.getListeners(ChangeListener.class);
    }

    /**
     * Tells every listener, most recently added first, that this object changed.
     */
    protected void fireStateChanged() {
        // Swing's EventListenerList swaps in a new array when listeners change. A listener that
        // adds or removes listeners while being notified therefore does not change this pass.
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent event = null;
        // The array alternates listener class and listener, so i steps over pairs. Starting from
        // the end notifies the newest listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                // The event is created only if a ChangeListener is present, and one event is
                // shared by all of them.
                if (event == null) {
                    event = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(event);
            }
        }
    }
}
