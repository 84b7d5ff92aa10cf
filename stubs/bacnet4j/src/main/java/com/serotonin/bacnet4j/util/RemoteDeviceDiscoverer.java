// Stand-in for com.serotonin.bacnet4j.util.RemoteDeviceDiscoverer of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.event.DeviceEventAdapter;
import com.serotonin.bacnet4j.service.unconfirmed.WhoIsRequest;
import java.util.ArrayList;
import java.util.List;

/** Asks every device on the network to announce itself, and collects those that do until stopped. */
public class RemoteDeviceDiscoverer {
    private final LocalDevice localDevice;
    private final List<RemoteDevice> remoteDevices = new ArrayList<>();
    private final DeviceEventAdapter listener = new DeviceEventAdapter() {
        @Override
        public void iAmReceived(RemoteDevice d) {
            synchronized (remoteDevices) {
                remoteDevices.add(d);
            }
        }
    };

    public RemoteDeviceDiscoverer(LocalDevice localDevice) {
        this.localDevice = localDevice;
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
