package com.garvozo.ignition.designer.event.data;

import java.util.EventListener;

/**
 * An interface which defines how a component is notified that an event has occurred and that data is available.
 */
public interface DataEventListener<S, D> extends EventListener {
    /**
     * Called once per fired event with the data passed to the firing call.
     */
    void onData(DataEvent<S, D> event);
}
