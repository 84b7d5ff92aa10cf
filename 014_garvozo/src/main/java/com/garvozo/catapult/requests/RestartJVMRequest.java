/*
 * Payload-free request with a fixed serialVersionUID; shouldLog returns true.
 */
package com.garvozo.catapult.requests;

public class RestartJVMRequest implements GcuRequest {
	
	private static final long serialVersionUID = -967859087023239369L;

	@Override
	public boolean shouldLog() {
		return true;
	}

}
