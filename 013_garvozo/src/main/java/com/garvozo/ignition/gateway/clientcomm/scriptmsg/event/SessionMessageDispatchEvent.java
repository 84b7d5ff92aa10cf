/*
 * Carries one script message dispatch aimed at sessions: the project, the handler name, a Python
 * dictionary payload, filter properties and an optional result handler, all fixed at construction
 * and read back through getters. The constructor stores the references as given, so a payload or
 * Properties object the caller changes later is seen through this event.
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

    public SessionMessageDispatchEvent(
        String project,
        String messageHandler,
        PyDictionary messagePayload,
        MessageResultHandler resultHandler,
        Properties filterParams) {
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
        // The payload is left out of this text, and isRequest reads yes only when a result handler
        // was supplied and no when it is null.
        return "project=" + project
            + ",messageHandler=" + messageHandler
            + ",filterParams=" + filterParams
            + ",isRequest=" + (resultHandler == null ? "no" : "yes");
    }
}
