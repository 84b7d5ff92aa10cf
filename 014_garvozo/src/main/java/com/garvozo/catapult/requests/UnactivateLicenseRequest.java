/*
 * Payload-free request with a fixed serialVersionUID; shouldLog returns true.
 */
package com.garvozo.catapult.requests;

public class UnactivateLicenseRequest implements GcuRequest {

	private static final long serialVersionUID = -8669506060588617463L;

	@Override
	public boolean shouldLog() {
		return true;
	}

}
