package com.garvozo.ignition.client.gateway_interface;

/**
 * Gateway exception signalling a version mismatch (error code 309).
 */
public class VersionMismatchException extends GatewayException {

	/**
	 * Takes no arguments, so every instance carries the same code and message.
	 */
	public VersionMismatchException() {
		super(309, "Version Mismatch");
	}

}
