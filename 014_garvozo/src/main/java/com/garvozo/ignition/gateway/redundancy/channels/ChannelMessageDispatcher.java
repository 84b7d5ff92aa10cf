/*
 * Hands an SRMessage to a handler, which returns a Serializable reply or throws.
 */
package com.garvozo.ignition.gateway.redundancy.channels;

import com.garvozo.ignition.common.messages.SRMessage;

import java.io.Serializable;

public interface ChannelMessageDispatcher {

    Serializable dispatchMessage(SRMessage msg) throws Exception;

}
