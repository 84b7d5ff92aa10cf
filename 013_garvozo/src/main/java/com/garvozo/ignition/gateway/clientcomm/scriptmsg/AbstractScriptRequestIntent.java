package com.garvozo.ignition.gateway.clientcomm.scriptmsg;

import com.garvozo.ignition.common.script.builtin.SendRequestResult;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.ignition.common.script.message.SendRequestHandle;
import com.garvozo.metro.api.Intent;

import java.util.Properties;

import org.python.core.PyDictionary;

/**
 * Base for intents that answer a remote script request. The caller blocks until the local message
 * handler replies, and the reply or failure comes back as a SendRequestResult.
 */
public abstract class AbstractScriptRequestIntent implements Intent<RemoteScriptMsg, SendRequestResult> {
    protected MessageDispatchManager manager;

    public AbstractScriptRequestIntent(MessageDispatchManager manager) {
        this.manager = manager;
    }

    /**
     * The bulk of the processing done in this intent.
     */
    protected SendRequestResult processInternal(RemoteScriptMsg msg) throws Exception {
        /* We treat this like sending a plain 'script-message', but block for the result of the
         * message handler and return it as the value.
         */

        Properties props = msg.filterParams;

        // handle remainder of properties
        int timeout = Integer.parseInt(props.containsKey("timeout") ? props.getProperty("timeout") : "30000");

        // With no "timeout" property the wait is 30000 ms. A non-numeric value throws
        // NumberFormatException out of processInternal.
        SendRequestHandle handle = new SendRequestHandle(timeout);

        // send message
        manager.dispatchRequest(msg.project,msg.messageHandler,(PyDictionary) msg.messagePayload,msg.filterParams,handle);

        // block for result
        if (handle.block()) {
            // A true return from block() is taken as success. The handler's value goes in the
            // result slot.
            return new SendRequestResult(null, handle.get(), null);
        }
        // Failures are returned inside the result rather than thrown, so the sender's callback can
        // report them.
        Exception error = handle.getError();
        if (error != null) {
            return new SendRequestResult(null, null, new Exception(String.format("Remote exception: %s", error)));
        } else {
            return new SendRequestResult(null, null, new Exception("Unspecified remote exception."));
        }


    }
}
