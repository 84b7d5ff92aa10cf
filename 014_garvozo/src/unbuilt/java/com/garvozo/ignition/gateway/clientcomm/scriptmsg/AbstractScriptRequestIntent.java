/*
 * Base for intents that answer remote script messages. It dispatches the payload to the project's
 * message handler, blocks on the request handle, and packs either the returned value or an error
 * into a SendRequestResult.
 */
package com.garvozo.ignition.gateway.clientcomm.scriptmsg;

import com.garvozo.ignition.common.script.builtin.SendRequestResult;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.garvozo.metro.api.Intent;

import java.util.Properties;

import org.python.core.PyDictionary;

public abstract class AbstractScriptRequestIntent implements Intent<RemoteScriptMsg, SendRequestResult> {
    protected MessageDispatchManager manager;

    public AbstractScriptRequestIntent(MessageDispatchManager manager) {
        this.manager = manager;
    }

    protected SendRequestResult processInternal(RemoteScriptMsg msg) throws Exception {
        Properties props = msg.filterParams;
        // Uses the "timeout" filter property or 30000 when it is absent; a non-numeric value
        // throws NumberFormatException out of processInternal.
        GatewaySystemUtilities.SendRequestHandle handle = new GatewaySystemUtilities.SendRequestHandle(
                Integer.parseInt(props.containsKey("timeout") ? props.getProperty("timeout") : "30000"));

        manager.dispatchRequest(msg.project, msg.messageHandler, (PyDictionary)msg.messagePayload, msg.filterParams, handle);

        // True means the handler produced a value; false leads to the error branch.
        if (handle.block()) {
            return new SendRequestResult(null, handle.get(), null);
        } else {
            Exception e = handle.getError();
            // A missing error gets a generic message; otherwise the original's toString is
            // embedded in a new message, and the original is not attached as the cause.
            if (e == null) {
                e = new Exception("Unspecified remote exception.");
            } else {
                e = new Exception(String.format("Remote exception: %s", e));
            }
            return new SendRequestResult(null, null, e);
        }
    }
}
