/*
 * Keeps launch handlers keyed by their lower-cased name, so add, remove and lookup ignore case.
 * Collections.synchronizedMap locks the map on each single call, and a lookup of an unknown name
 * returns null.
 */
package com.garvozo.ignition.gateway.launch;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LaunchManagerImpl implements LaunchManager {
    Map<String, LaunchHandler> handlers = Collections.synchronizedMap(new HashMap<>());

    public void addLaunchHandler(String name, LaunchHandler handler) {
        handlers.put(name.toLowerCase(),handler);
    }

    public void removeLaunchHandler(String name) {
        handlers.remove(name.toLowerCase());
    }

    public LaunchHandler getLaunchHandler(String name) {
        return handlers.get(name.toLowerCase());
    }
}
