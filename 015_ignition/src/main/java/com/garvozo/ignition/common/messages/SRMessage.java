package com.garvozo.ignition.common.messages;

import java.io.Serializable;

/**
 * A message passed between the gateways of a redundant pair over a channel: the protocol names the
 * {@link MessageReceiver} registered for it on the other side, which receives the payload.
 */
public class SRMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Names the MessageReceiver on the other side, whose receiveCall gets the payload.
     */
    private final String protocol;
    /**
     * Typed Serializable so the whole message can be serialized.
     */
    private final Serializable payload;

    public SRMessage(String protocol, Serializable payload) {
        this.protocol = protocol;
        this.payload = payload;
    }

    public String getProtocol() {
        return protocol;
    }

    public Serializable getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "SRMessage[protocol=" + protocol + ", payload=" + payload + "]";
    }
}
