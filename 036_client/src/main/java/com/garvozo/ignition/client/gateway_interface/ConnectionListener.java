/*
 * Callback contract: implementers receive a ConnectionEvent through connectionChanged.
 */
package com.garvozo.ignition.client.gateway_interface;

import java.util.EventListener;

public interface ConnectionListener extends EventListener{
	
	public void connectionChanged(ConnectionEvent event);
}
