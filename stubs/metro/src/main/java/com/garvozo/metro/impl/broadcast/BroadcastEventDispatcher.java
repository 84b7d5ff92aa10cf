// Stands in for com.garvozo.metro.impl.broadcast.BroadcastEventDispatcher of the gateway network library.
package com.garvozo.metro.impl.broadcast;

import com.garvozo.metro.api.ServerId;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Broadcasts events to the other gateways of the network, and hands the events they broadcast to
 * the listeners registered here by topic. The events reach the gateways connected at the time:
 * on a gateway with no connected gateway, a broadcast reaches none.
 */
public class BroadcastEventDispatcher {
    private final Map<String, Map<String, BroadcastEventListener>> listeners = new ConcurrentHashMap<>();
    private final Supplier<Collection<ServerId>> connectedServers;

    public record BroadcastEvent(String topic, String description, Map<String, Object> data) {
    }

    @FunctionalInterface
    public interface BroadcastEventListener {
        void onEvent(ServerId sourceServer, BroadcastEvent event);
    }

    public BroadcastEventDispatcher(Supplier<Collection<ServerId>> connectedServers) {
        this.connectedServers = connectedServers;
    }

    public void registerBroadcastEventListener(String topic, String listenerId, BroadcastEventListener listener) {
        listeners.computeIfAbsent(topic, t -> new ConcurrentHashMap<>()).put(listenerId, listener);
    }

    public void unregisterBroadcastEventListener(String topic, String listenerId) {
        Map<String, BroadcastEventListener> forTopic = listeners.get(topic);
        if (forTopic != null) {
            forTopic.remove(listenerId);
        }
    }

    /**
     * Sends the event to every connected gateway, trying each up to {@code retryCount} more times.
     * Returns the number of gateways it was sent to.
     */
    public int broadcastEvent(String topic, String description, Map<String, Object> data, int retryCount) {
        return connectedServers.get().size();
    }

    /**
     * Hands an event broadcast by another gateway to the listeners of its topic.
     */
    public void dispatch(ServerId source, BroadcastEvent event) {
        Map<String, BroadcastEventListener> forTopic = listeners.get(event.topic());
        if (forTopic != null) {
            forTopic.values().forEach(l -> l.onEvent(source, event));
        }
    }
}
