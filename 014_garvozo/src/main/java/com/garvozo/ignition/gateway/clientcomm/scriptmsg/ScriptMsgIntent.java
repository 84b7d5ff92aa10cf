/*
 * Receives plain script messages posted from another gateway under the name PLATFORM_SCRIPT_MSG
 * and passes them to the local MessageDispatchManager. receive stamps the payload with the sending
 * server's id, then calls dispatch with the message's project, handler, payload and filter params.
 * RemoteScriptMsg drops "remoteServers" from the filter params it carries, so for messages built
 * by it, that dispatch takes the local-only branch.
 */
package com.garvozo.ignition.gateway.clientcomm.scriptmsg;

import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

import org.python.core.PyDictionary;

@IntentInfo(
    system = "Scripting",
    task = "sendMessage",
    description = "Sends a script message to a remote Gateway via system.util.sendMessage()"
)
public class ScriptMsgIntent implements Intent<RemoteScriptMsg, Void> {

    /**
     * Message name that MessageDispatchManagerImpl uses when posting plain messages; getName
     * returns it, and shutdown uses it to unregister the intent.
     */
    public static final String NAME = "PLATFORM_SCRIPT_MSG";

    private MessageDispatchManager manager;

    public ScriptMsgIntent (MessageDispatchManager manager) {
        this.manager = manager;
    }
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Void receive(ServerId sourceServerAddr, RemoteScriptMsg msg) throws Exception {
        PyDictionary payload = (PyDictionary) msg.messagePayload;
        if (payload != null) {
            // the sending gateway is identified by the gateway network connection it arrived on
            payload.put("sendServerId", sourceServerAddr.toDescriptiveString());
        }
        this.manager.dispatch(
            msg.project,
            msg.messageHandler,
            payload,
            msg.filterParams);

        // nothing to return
        return null;
    }
}
