/*
 * Payload-free message whose only content is the MSGID_SERVERSTARTTIME id set at construction.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

public class StartTimeRequestMessage extends Message {
    private static final long serialVersionUID = 1L;

    public StartTimeRequestMessage() {
        super(Message.MSGID_SERVERSTARTTIME);
    }
}
