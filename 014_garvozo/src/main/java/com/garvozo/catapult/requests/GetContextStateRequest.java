/*
 * Request carrying one context name, fixed in the constructor and read by getContextName;
 * shouldLog returns false.
 */
package com.garvozo.catapult.requests;

public class GetContextStateRequest implements GcuRequest {
	
	private final String contextName;
	
	public GetContextStateRequest(String contextName) {
		this.contextName = contextName;
	}
	
	public String getContextName() {
		return contextName;
	}

	@Override
	public boolean shouldLog() {
		return false;
	}
	
}
