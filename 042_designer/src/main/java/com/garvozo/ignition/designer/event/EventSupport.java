package com.garvozo.ignition.designer.event;

import com.garvozo.ignition.client.util.gui.Disposable;

import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * Listeners are stored under clazz in an EventListenerList, which can be shared with other
 * supports. Notify and dispose only touch entries of this class.
 */
public abstract class EventSupport<S, L extends EventListener> implements Disposable {

    private final Class<L> clazz;
    private final S source;
    private final EventListenerList listenerList;


    protected EventSupport(S source, Class<L> clazz) {
        this(source, null, clazz);
    }

    protected EventSupport(S source, EventListenerList list, Class<L> clazz) {
        this.source = source;
        this.clazz = clazz;
        // A list given by the caller may hold listeners of other types; a null list means a
        // private one is created.
        this.listenerList = list == null ? new EventListenerList() : list;
    }

    protected S getSource() {
        return source;
    }

    /**
     * Add a listener to receive future change events.
     *
     * @param listener the listener to add
     */
    public void addListener(L listener) {
        listenerList.add(clazz, listener);
    }

    /**
     * Remove a listener from the list of listeners to receive future change events.
     *
     * @param listener the listener to remove
     */
    public void removeListener(L listener) {
        listenerList.remove(clazz, listener);
    }

    /**
     * This event support utilizes EventListenerList, so the last listener added is the first one notified.
     */
    protected void notifyListeners(ListenerNotifier<L> notifier) {
        // getListenerList returns a snapshot of alternating type/listener pairs. Listeners added
        // or removed during notification do not affect the current pass.
        Object[] listeners = listenerList.getListenerList();

        // Walking backward in steps of 2 visits each pair with the type at i and the listener at
        // i+1, newest first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == clazz) {
                notifier.notify(clazz.cast(listeners[i + 1]));
            }
        }
    }

    /**
     * Should be called by owning instances to remove any retained listeners and
     * drop any references to these objects.
     */
    @Override
    public void dispose() {
        // Iterates a snapshot, so removing entries inside the loop is allowed; entries of other
        // types in a shared list stay in place.
        Object[] listeners = listenerList.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == clazz) {
                removeListener(clazz.cast(listeners[i + 1]));
            }
        }
    }

    @FunctionalInterface
    public interface ListenerNotifier<T> {
        void notify(T listener);
    }
}
