/*
 * Serializable holder pairing a handler name with a Jython PyDictionary payload; the constructor
 * sets both fields, and setters can replace either one later.
 */
package com.garvozo.ignition.common.script.message;

import java.io.Serializable;

import org.python.core.PyDictionary;

public class ScriptMessage implements Serializable {
    /**
     * Fixing the version ID stops deserialization from failing because a default ID was
     * recomputed.
     */
    private static final long serialVersionUID = 1L;

    private String messageHandler;
    private PyDictionary messagePayload;

    public ScriptMessage(String messageHandler, PyDictionary messagePayload) {
        this.messageHandler = messageHandler;
        this.messagePayload = messagePayload;
    }

    public String getMessageHandler() {
        return messageHandler;
    }
    public void setMessageHandler(String messageHandler) {
        this.messageHandler = messageHandler;
    }

    public PyDictionary getMessagePayload() {
        return messagePayload;
    }
    public void setMessagePayload(PyDictionary dict) {
        this.messagePayload = dict;
    }

}
