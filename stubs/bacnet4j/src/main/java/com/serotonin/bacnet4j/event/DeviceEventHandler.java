// Stand-in for com.serotonin.bacnet4j.event.DeviceEventHandler of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The listeners of a local device's events. */
public class DeviceEventHandler {
    private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Nothing is ever received in this stub, so a listener added here is never called.
     */
    public void addListener(DeviceEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DeviceEventListener listener) {
        listeners.remove(listener);
    }
}
