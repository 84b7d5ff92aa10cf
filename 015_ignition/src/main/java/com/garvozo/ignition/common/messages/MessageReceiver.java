package com.garvozo.ignition.common.messages;

import java.io.Serializable;

/**
 * Receives the messages sent to a channel between redundant gateways, and answers them.
 */
public interface MessageReceiver {

    /**
     * Handles one message and returns the answer for the sender.
     */
    Serializable receiveCall(Serializable msg) throws Exception;
}
