/*
 * Receives a JSON-encoded script message from another Gateway, decodes its payload back into a
 * PyDictionary through ScriptMsgJsonAdapter, and hands it to the MessageDispatchManager for the
 * named project and handler. The sender gets no reply, because receive always returns null.
 */
package com.garvozo.ignition.gateway.clientcomm.scriptmsg;

import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

import org.python.core.PyDictionary;

@IntentInfo(
    system = "Scripting",
    task = "sendJsonMessage",
    description = "Sends a script message encoded as JSON to a remote Gateway via system.util.sendMessage()"
)
public class ScriptMsgJsonIntent implements Intent<RemoteScriptMsg, Void>
{
    public static final String NAME = "PLATFORM_SCRIPT_MSG_JSON";

    private MessageDispatchManager manager;

    public ScriptMsgJsonIntent(MessageDispatchManager manager)
    {
        this.manager = manager;
    }

    public String getName()
    {
        return NAME;
    }

    @Override
    public Void receive(ServerId sourceServerAddr, RemoteScriptMsg msg) throws Exception
    {
        RemoteScriptMsg adaptedMsg = ScriptMsgJsonAdapter.adaptIncomingInvocation(msg);
        // Project, handler and filter params are taken from the original message. The adapted copy
        // holds the same values and differs only in its decoded payload and its sender id.
        manager.dispatch(msg.project, msg.messageHandler, (PyDictionary) adaptedMsg.messagePayload, msg.filterParams);
        return null;
    }
}
