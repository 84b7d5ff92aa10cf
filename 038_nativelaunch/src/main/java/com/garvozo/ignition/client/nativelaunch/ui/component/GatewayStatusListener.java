package com.garvozo.ignition.client.nativelaunch.ui.component;

/**
* Interface to be implemented by anyone who wants to be notified of gateway connection status changes.
*
*/
public interface GatewayStatusListener {
	/**
	 * Values passed to onGatewayStatusChange; NA and Unknown are distinct states a listener must
	 * handle.
	 */
	public static enum ConnectionStatus {
		Running,
		Inactive,
		Error,
		Connecting,
		NA,
		Unknown
	}

	
	/**
	 * Called when the gateway connection status changes.
	 */
	public void onGatewayStatusChange(ConnectionStatus status);
}
