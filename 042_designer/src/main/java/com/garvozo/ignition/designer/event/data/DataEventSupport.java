package com.garvozo.ignition.designer.event.data;

import com.garvozo.ignition.designer.event.EventSupport;

/**
 * A utility class which encapsulates the complexity of adding and removing listeners. To use, simply create an instance
 * as a member of a class which needs to send {@link DataEvent DataEvents}, manage the listener list through the
 * inherited listener methods, and use the {@link #fireOnData(Object)} method to actually send events.
 */
public class DataEventSupport<S, D> extends EventSupport<S, DataEventListener<S, D>> {

    public DataEventSupport(S source) {
        // The double cast is needed because a class literal cannot carry type arguments.
        super(source, (Class<DataEventListener<S, D>>) (Class<?>) DataEventListener.class);
    }

    public void fireOnData(D data) {
        // One event object is built per fire and shared by every listener notified.
        final DataEvent<S, D> evt = new DataEvent<S, D>(getSource(), data);
        notifyListeners(notifier -> notifier.onData(evt));
    }
}
