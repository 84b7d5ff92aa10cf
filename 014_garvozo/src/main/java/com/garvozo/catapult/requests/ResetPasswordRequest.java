/*
 * Request carrying one context name, fixed in the constructor and read by getContextName;
 * shouldLog returns true.
 */
package com.garvozo.catapult.requests;

public class ResetPasswordRequest implements GcuRequest {
	private final String contextName;

	public ResetPasswordRequest(String contextName) {
		this.contextName = contextName;
	}

	public String getContextName() {
		return contextName;
	}

	@Override
	public boolean shouldLog() {
		return true;
	}

}
