// Stand-in for com.garvozo.eventstream.rpc.EventStreamRpc of the Event Streams module: the calls
// that the designer and client make to the module on the gateway.
package com.garvozo.eventstream.rpc;

import com.garvozo.eventstream.EventStreamDescription;

import java.util.List;

/**
 * Calls to the Event Streams module on the gateway. The module is not installed here, so nothing
 * in this tree implements it.
 */
public interface EventStreamRpc {

    /**
     * The event streams of the given project.
     */
    List<EventStreamDescription> listEventStreams(String projectName) throws Exception;
}
