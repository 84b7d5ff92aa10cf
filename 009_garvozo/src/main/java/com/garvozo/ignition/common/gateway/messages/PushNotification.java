package com.garvozo.ignition.common.gateway.messages;

/**
 * Unlike the other message classes here this one does not implement Serializable, so the payload
 * type decides nothing about serializing the notification itself.
 */
public class PushNotification {

    String moduleId;
    String messageType;
    Object message;

    /**
     * Constructor
     *
     * @param moduleId the id of the module sending this message.
     * @param messageType the MessageType that this message corresponds to.
     */
    public PushNotification(String moduleId, String messageType) {
        // The payload stays null until setMessage is called.
        this.moduleId = moduleId;
        this.messageType = messageType;
    }

    /**
     * Constructor
     *
     * @param moduleId the id of the module sending this message.
     * @param message the payload data
     */
    public PushNotification(String moduleId, String messageType, Object message) {
        this.moduleId = moduleId;
        this.messageType = messageType;
        this.message = message;
    }

    public Object getMessage() {
        return message;
    }

    /**
     * The payload is the only mutable field; module id and message type are fixed at construction.
     */
    public void setMessage(Object payload) {
        this.message = payload;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getMessageType() {
        return messageType;
    }
}
