/*
 * Callback interface with a single method that is handed an SRMessage.
 */
package com.garvozo.ignition.gateway.redundancy.channels;

import com.garvozo.ignition.common.messages.SRMessage;

public interface MessageReceivedListener {

    public void messageReceived(SRMessage message);
}
