/*
 * Payload-free serializable request whose shouldLog method returns true.
 */
package com.garvozo.catapult.requests;

public class ClearSslKeyStoreRequest implements GcuRequest {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean shouldLog() {
		return true;
	}

}
