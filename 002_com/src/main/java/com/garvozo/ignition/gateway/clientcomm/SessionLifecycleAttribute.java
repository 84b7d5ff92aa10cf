package com.garvozo.ignition.gateway.clientcomm;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.Serializable;

/**
 * Represents a session-scoped attribute that is notified when a session is started and 
 * when it is shut down.
 */
public interface SessionLifecycleAttribute extends Serializable {

	/** 
	 * Called when the attribute is started for the given session.
	 */
	public void startup(GatewayContext gatewayContext, ClientReqSession session);
	
	/** 
	 * Called when the attribute is shut down, to allow it to release resources.
	 */
	public void shutdown();

}
