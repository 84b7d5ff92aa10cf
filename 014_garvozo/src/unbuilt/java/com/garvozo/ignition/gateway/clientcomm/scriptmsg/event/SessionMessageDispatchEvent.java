/*
 * Value object for one session message dispatch. The project, handler name, Jython dictionary
 * payload, optional result handler and filter properties are stored in final fields by the
 * constructor. Each one is read back through its own getter.
 */
package com.garvozo.ignition.gateway.clientcomm.scriptmsg.event;

import com.garvozo.ignition.common.script.message.MessageResultHandler;

import java.util.Properties;

import org.python.core.PyDictionary;

public class SessionMessageDispatchEvent {

    private final String project;
    private final String messageHandler;
    private final PyDictionary messagePayload;
    private final MessageResultHandler resultHandler;
    private final Properties filterParams;

    public SessionMessageDispatchEvent(String project, String messageHandler, PyDictionary messagePayload, MessageResultHandler resultHandler, Properties filterParams) {
        this.project = project;
        this.messageHandler = messageHandler;
        this.messagePayload = messagePayload;
        this.resultHandler = resultHandler;
        this.filterParams = filterParams;
    }

    public String getProject() {
        return project;
    }

    public String getMessageHandler() {
        return messageHandler;
    }

    public PyDictionary getMessagePayload() {
        return messagePayload;
    }

    public MessageResultHandler getResultHandler() {
        return resultHandler;
    }

    public Properties getFilterParams() {
        return filterParams;
    }

    @Override
    public String toString() {
        // isRequest comes from whether a result handler was supplied: null prints no and anything
        // else prints yes. The payload is left out of the text. filterParams must be non-null
        // here, or toString throws NullPointerException.
        return "project="+project+",messageHandler="+messageHandler+",filterParams="+filterParams.toString()+",isRequest="+(resultHandler == null ? "no" : "yes");
    }

}
