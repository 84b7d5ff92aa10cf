// Stand-in for com.garvozo.eventstream.gateway.EventStreamManager of the Event Streams module: the
// gateway's event streams, to which events are published. The module is not installed here, so no
// event stream exists and every published event is refused.
package com.garvozo.eventstream.gateway;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Map;
import java.util.WeakHashMap;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The event streams of one gateway, each named by its project and path. Without the Event Streams
 * module there are none: {@link #publishEvent} delivers nothing and reports that, both in the log
 * and in its answer.
 */
public final class EventStreamManager {

    private static final Logger LOG = LoggerFactory.getLogger("eventstream.EventStreamManager");

    private static final Map<GatewayContext, EventStreamManager> MANAGERS = new WeakHashMap<>();

    private EventStreamManager() {
    }

    /**
     * The manager of the given gateway; the same one on every call for the same gateway.
     */
    public static synchronized EventStreamManager get(GatewayContext context) {
        return MANAGERS.computeIfAbsent(context, c -> new EventStreamManager());
    }

    /**
     * Publishes an event to the event stream at the given path of the given project.
     *
     * @param projectName the project the event stream belongs to
     * @param eventStreamPath the path of the event stream within the project
     * @param payload the event's data
     * @param binary whether the payload is binary data rather than text
     * @param headers values that go with the event, or null for none
     * @return whether the event was delivered; always false here, as no event stream exists
     */
    public boolean publishEvent(
        String projectName,
        String eventStreamPath,
        String payload,
        boolean binary,
        @Nullable Map<String, Object> headers
    ) {
        LOG.warn("Event not published to event stream '{}' of project '{}': the Event Streams module is not installed.",
            eventStreamPath, projectName);
        return false;
    }
}
