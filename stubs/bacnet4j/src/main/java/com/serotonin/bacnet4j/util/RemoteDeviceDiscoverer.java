// Stand-in for com.serotonin.bacnet4j.util.RemoteDeviceDiscoverer of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.event.DeviceEventAdapter;
import com.serotonin.bacnet4j.service.unconfirmed.WhoIsRequest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Asks every device on the network to announce itself, and collects those that do until stopped. */
public class RemoteDeviceDiscoverer {
    private final LocalDevice localDevice;
    private final List<RemoteDevice> remoteDevices = new ArrayList<>();
    private final Consumer<RemoteDevice> callback;
    private final DeviceEventAdapter listener = new DeviceEventAdapter() {
        @Override
        public void iAmReceived(RemoteDevice d) {
            // Each I-Am is added and passed to the callback, repeats included; BACnet4J's
            // discoverer keeps only the first device with a given instance number.
            synchronized (remoteDevices) {
                remoteDevices.add(d);
            }
            if (callback != null) {
                callback.accept(d);
            }
        }
    };

    public RemoteDeviceDiscoverer(LocalDevice localDevice, Consumer<RemoteDevice> callback) {
        this.localDevice = localDevice;
        this.callback = callback;
    }

    public void start() {
        localDevice.getEventHandler().addListener(listener);
        localDevice.sendGlobalBroadcast(new WhoIsRequest());
    }

    public void stop() {
        localDevice.getEventHandler().removeListener(listener);
    }

    public List<RemoteDevice> getRemoteDevices() {
        synchronized (remoteDevices) {
            return new ArrayList<>(remoteDevices);
        }
    }
}
