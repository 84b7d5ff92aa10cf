/*
 * Handles a JSON-encoded request from another Gateway in three steps. The payload text is decoded
 * into a PyDictionary, the inherited processInternal runs the request, and a PyObject result is
 * turned back into JSON text tagged with its Python class name before it is returned.
 */
package com.garvozo.ignition.gateway.clientcomm.scriptmsg;

import com.garvozo.ignition.common.script.builtin.SendRequestResult;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

@IntentInfo(
        system = "Scripting",
        task = "sendJsonRequest",
        description = "Sends a script request encoded as JSON to a remote Gateway via system.util.sendRequest()"
    )
public class ScriptRequestJsonIntent extends AbstractScriptRequestIntent
{
    public static final String NAME = "PLATFORM_SCRIPT_REQ_JSON";
    public static final String DESCR = "Handles a JSON script message sent from a remote Gateway via system.util.sendRequest()";

    public ScriptRequestJsonIntent(MessageDispatchManager manager)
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
        RemoteScriptMsg adaptedMsg = ScriptMsgJsonAdapter.adaptIncomingInvocation(msg);
        // send the adapted message to the handler and then adapt the response for return to the sender
        SendRequestResult result = processInternal(adaptedMsg);
        // adaptIncomingReturn returns a result that is not a PyObject unchanged.
        return ScriptMsgJsonAdapter.adaptIncomingReturn(result);
    }

}
