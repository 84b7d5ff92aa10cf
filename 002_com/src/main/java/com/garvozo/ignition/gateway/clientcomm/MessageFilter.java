package com.garvozo.ignition.gateway.clientcomm;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.Serializable;

/**
 * Represents a generic interface to filter incoming messages heading towards a session.
 */
public interface MessageFilter extends Serializable {

	/**
	 * Filters the incoming message payload heading towards a session.
	 */
	public MessageFilterResponse filter(GatewayContext gatewayContext, Message message); 

}
