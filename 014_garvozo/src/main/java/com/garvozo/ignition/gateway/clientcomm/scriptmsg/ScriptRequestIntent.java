/*
 * Handles a request from another Gateway with no JSON step. It identifies itself by NAME and
 * passes the received message unchanged to the inherited processInternal, then returns whatever
 * result that gives.
 */
package com.garvozo.ignition.gateway.clientcomm.scriptmsg;

import com.garvozo.ignition.common.script.builtin.SendRequestResult;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

@IntentInfo(
        system = "Scripting",
        task = "sendRequest",
        description = "Sends a script request to a remote Gateway via system.util.sendRequest()"
    )

public class ScriptRequestIntent extends AbstractScriptRequestIntent
{
    public static final String NAME = "PLATFORM_SCRIPT_REQ";

    public ScriptRequestIntent(MessageDispatchManager manager)
    {
        super(manager);
    }

    public String getName()
    {
        return NAME;
    }

    @Override
    public SendRequestResult receive(ServerId sourceServerAddr, RemoteScriptMsg msg)
        throws Exception
    {
        // The payload is used exactly as sent, whereas the JSON intents decode it first.
        return processInternal(msg);
    }
}
