package com.garvozo.ignition.designer.event.data;

import java.util.EventObject;

/**
 * Any events that require sending data have a data object associated with them.
 */
public class DataEvent<S, D> extends EventObject {
    private final D data;

    public DataEvent(S source, D data) {
        super(source);
        this.data = data;
    }

    public D getData() {
        return data;
    }

    @SuppressWarnings("unchecked")
    @Override
    public S getSource() {
        // The cast is unchecked; it holds because the constructor only accepts a source of type S.
        return (S) super.getSource();
    }
}
