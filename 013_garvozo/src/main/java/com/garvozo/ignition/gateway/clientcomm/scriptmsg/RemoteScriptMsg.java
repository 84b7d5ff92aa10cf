/*
 * Serializable carrier for a script message or request sent between Gateways, holding project,
 * handler name, payload and filter parameters. The first two constructors copy the params without
 * the "remoteServers" key, so the message carries no further routing. The third keeps params and
 * payload exactly as given.
 */
package com.garvozo.ignition.gateway.clientcomm.scriptmsg;

import com.garvozo.metro.api.ServerId;

import java.io.Serializable;
import java.util.Properties;

import org.python.core.PyDictionary;

public class RemoteScriptMsg implements Serializable {
    private static final long serialVersionUID = 5305684919677889796L;

    public final String project;
    public final String messageHandler;
    public final Serializable messagePayload;
    public final Properties filterParams;

    public RemoteScriptMsg(String project, String messageHandler, PyDictionary payload, Properties params, ServerId localServer) {
        this.project = project;
        this.messageHandler = messageHandler;

        // "remoteServers" property should be stripped
        Properties newFilterParams = new Properties();
        // Every kept key and value is cast to String, so a non-String entry throws
        // ClassCastException.
        params.forEach((key, value) -> {
            if(!"remoteServers".equals(key)) newFilterParams.setProperty((String) key, (String) value);
        });
        this.filterParams = newFilterParams;

        // include sendServerId in payload
        PyDictionary sentPayload = payload.copy();
        // The sender's id goes into a copy of the payload, leaving the caller's dictionary
        // unchanged; dispatchLocal reads it to look up security zones.
        sentPayload.put("sendServerId", localServer.toDescriptiveString());
        this.messagePayload = sentPayload;

    }

    // Carries the payload as a JSON string.
    public RemoteScriptMsg(String project, String messageHandler, String jsonPayload, Properties params) {
        this.project = project;
        this.messageHandler = messageHandler;
        this.messagePayload = jsonPayload;

        // "remoteServers" property should be stripped
        Properties newFilterParams = new Properties();
        params.forEach((key, value) -> {
            if(!"remoteServers".equals(key)) newFilterParams.setProperty((String) key, (String) value);
        });
        this.filterParams = newFilterParams;
    }

    // Keeps the payload and params as given.
    public RemoteScriptMsg(String project, String messageHandler, PyDictionary payload, Properties params) {
        this.project = project;
        this.messageHandler = messageHandler;
        this.messagePayload = payload;
        this.filterParams = params;
    }

}
