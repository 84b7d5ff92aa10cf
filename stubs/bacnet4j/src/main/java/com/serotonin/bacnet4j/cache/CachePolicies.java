// Stand-in for com.serotonin.bacnet4j.cache.CachePolicies of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.cache;

import java.util.HashMap;
import java.util.Map;

/** The cache policy of each remote device, by instance number; null stands for every device. */
public class CachePolicies {
    private final Map<Integer, RemoteEntityCachePolicy> devicePolicies = new HashMap<>();

    public synchronized void putDevicePolicy(Integer deviceId, RemoteEntityCachePolicy policy) {
        // Nothing in this stub reads the stored policy, so it changes no caching, unlike BACnet4J.
        devicePolicies.put(deviceId, policy);
    }
}
