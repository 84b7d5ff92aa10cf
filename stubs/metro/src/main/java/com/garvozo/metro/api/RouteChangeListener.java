// Stands in for com.garvozo.metro.api.RouteChangeListener of the gateway network library.
package com.garvozo.metro.api;

import java.util.Collection;

/**
 * Told when the set of servers that can be reached changes.
 */
public interface RouteChangeListener {
    void routesChanged(Collection<ServerId> reachableServers);
}
