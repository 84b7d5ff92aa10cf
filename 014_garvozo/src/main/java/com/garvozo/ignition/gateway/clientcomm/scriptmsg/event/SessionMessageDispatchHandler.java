/*
 * Contract that turns a session message dispatch event into a list of strings.
 */
package com.garvozo.ignition.gateway.clientcomm.scriptmsg.event;

import java.util.List;

public interface SessionMessageDispatchHandler {

    List<String> handleMessage(SessionMessageDispatchEvent event);

}
