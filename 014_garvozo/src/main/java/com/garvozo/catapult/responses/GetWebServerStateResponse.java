/*
 * Immutable serializable response that reports, as one boolean fixed at construction, whether the
 * web server has started.
 */
package com.garvozo.catapult.responses;

public class GetWebServerStateResponse implements GcuResponse {
	private final boolean webServerStarted;
	
	public GetWebServerStateResponse(boolean webServerStarted) {
		this.webServerStarted = webServerStarted;
	}

	public boolean isWebServerStarted() {
		return webServerStarted;
	}
}
