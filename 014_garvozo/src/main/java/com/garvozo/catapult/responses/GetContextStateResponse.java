/*
 * Immutable serializable response that holds a state string and its message, both fixed at
 * construction; either may be null.
 */
package com.garvozo.catapult.responses;

public class GetContextStateResponse implements GcuResponse {
	private final String state;
	private final String stateMessage;
	
	public GetContextStateResponse(String state, String stateMessage) {
		this.state = state;
		this.stateMessage = stateMessage;
	}

	public String getState() {
		return state;
	}

	public String getStateMessage() {
		return stateMessage;
	}
}
