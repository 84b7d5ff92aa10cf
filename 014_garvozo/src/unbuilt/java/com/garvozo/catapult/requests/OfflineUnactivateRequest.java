/*
 * Payload-free serializable request whose shouldLog method returns true.
 */
package com.garvozo.catapult.requests;

public class OfflineUnactivateRequest implements GcuRequest {

	private static final long serialVersionUID = -8669506060588617463L;

	@Override
	public boolean shouldLog() {
		return true;
	}

}
