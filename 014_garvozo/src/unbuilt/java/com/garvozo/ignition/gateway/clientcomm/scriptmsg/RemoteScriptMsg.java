package com.garvozo.ignition.gateway.clientcomm.scriptmsg;

import com.garvozo.metro.api.ServerId;

import java.io.Serializable;
import java.util.Properties;

import org.python.core.PyDictionary;

/**
 * The actual POJO that is TX'd to a remote gateway.
 */
public class RemoteScriptMsg implements Serializable {

    private static final long serialVersionUID = 5305684919677889796L;

    public final String project;
    public final String messageHandler;
    public final Serializable messagePayload;

    public final Properties filterParams;

    /**
     * Construct a new remote script message - this object should be
     * ready to ship over the wire at this point.
     */
    public RemoteScriptMsg(
        String project, String messageHandler, PyDictionary payload,
        Properties params, ServerId localServer) {

        // Always built by the sending gateway; "sendServerId" in the payload tells the receiver
        // the message's origin.
        this.project = project;
        this.messageHandler = messageHandler;

        // Take out the "remoteServers" param
        Properties newFilterParams = new Properties();
        // All keys and values must be Strings; other entries throw ClassCastException.
        params.forEach((key, value) -> {
            // we need to remove the remote server filter otherwise
            // we will continue to recurse into other gateways
            if(!"remoteServers".equals(key)) {
                newFilterParams.setProperty(
                    (String) key,
                    (String) value);
            }
        });
        this.filterParams = newFilterParams;

        // copy a payload over, adding any additional information
        // for the remote gateway to consume
        PyDictionary sentPayload = payload.copy();
        sentPayload.put("sendServerId", localServer.toDescriptiveString());
        this.messagePayload = sentPayload;
    }

    /**
     * Takes a JSON string as the message payload.
     */
    public RemoteScriptMsg(
        String project, String messageHandler, String jsonPayload,
        Properties params) {
        this.project = project;
        this.messageHandler = messageHandler;

        // The JSON form does not carry "sendServerId"; it is stored as a String, so the receiving
        // side must expect a String payload.
        this.messagePayload = jsonPayload;

        Properties newFilterParams = new Properties();
        params.forEach((key, value) -> {
            // we need to remove the remote server filter otherwise
            // we will continue to recurse into other gateways
            if(!"remoteServers".equals(key)) {
                newFilterParams.setProperty(
                    (String) key,
                    (String) value);
            }
        });
        this.filterParams = newFilterParams;
    }
}
