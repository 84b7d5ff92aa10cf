package com.garvozo.ignition.common.messages;

import java.io.Serializable;

/**
 * A message sent between the gateways of a redundant pair, carrying one payload object; see
 * {@link RedundancyMessageHandler}.
 */
public class RedundancyMessage<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * T is unbounded, yet serializing the message throws NotSerializableException unless the
     * payload is serializable or null.
     */
    private final T payload;

    public RedundancyMessage(T payload) {
        this.payload = payload;
    }

    /**
     * @return the payload; may be null for a message that only signals.
     */
    public T getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "RedundancyMessage[" + payload + "]";
    }
}
