// Stand-in for com.garvozo.eventstream.EventStreamDescription of the Event Streams module: what the
// module tells about one of a project's event streams (its path and the type of its source).
package com.garvozo.eventstream;

/**
 * One event stream of a project: its path within the project and the type id of its source (for
 * example {@code "ignition.gatewayEvent"} for a stream fed by gateway events).
 */
public record EventStreamDescription(String path, String sourceType) {
}
