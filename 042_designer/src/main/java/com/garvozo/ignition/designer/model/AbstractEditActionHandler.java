package com.garvozo.ignition.designer.model;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Base for {@link EditActionHandler}s: keeps the change listeners and tells them, through
 * {@link #fireChangeEvent()}, when what the handler can do (delete, copy, paste, rename) may have
 * changed, so the edit menu and toolbar update their actions.
 */
public abstract class AbstractEditActionHandler implements EditActionHandler {

    private final EventListenerList listeners = new EventListenerList();
    /**
     * One event is reused for every fire, since it carries only its source, this handler.
     */
    private final ChangeEvent changeEvent = new ChangeEvent(this);

    @Override
    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(ChangeListener.class, listener);
    }

    /**
     * Tells every change listener, last added first.
     */
    protected void fireChangeEvent() {
        // getListeners returns a new array, so listeners may add or remove themselves while being
        // told without disturbing this loop.
        ChangeListener[] all = listeners.getListeners(ChangeListener.class);
        for (int i = all.length - 1; i >= 0; i--) {
            all[i].stateChanged(changeEvent);
        }
    }
}
