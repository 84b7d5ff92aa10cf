/*
 * Callback contract with three updates: the connection status with its message and compatibility,
 * the node role, and the ping time per address.
 */
package com.garvozo.ignition.client.gateway_interface;

public interface ConnectionStatusListener {
	
	public void updateStatus(GatewayInterface inf, String address, int connectionStatus, String connectionMessage, String compatibility);
	
	public void updateNodeRole(String role);
	
	public void updatePingTime(String address, Double pingTime);

}
