package com.garvozo.catapult.responses;

import java.io.Serializable;

/**
 * The gateway's web server ports. The details object is also what a SetWebSettingsRequest carries,
 * where a port left at zero means "leave unchanged".
 */
public class GetWebSettingsResponse implements GcuResponse {
	private static final long serialVersionUID = 1L;

	private final WebServerDetails details;

	public GetWebSettingsResponse(WebServerDetails details) {
		this.details = details;
	}

	public WebServerDetails getDetails() {
		return details;
	}

	public static class WebServerDetails implements Serializable {
		private static final long serialVersionUID = 1L;

		private int port;
		private int sslPort;

		/**
		 * Leaves both ports at zero, which a SetWebSettingsRequest reads as "leave unchanged"; set
		 * only the port that should change.
		 */
		public WebServerDetails() {
		}

		public WebServerDetails(int port, int sslPort) {
			this.port = port;
			this.sslPort = sslPort;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public int getSslPort() {
			return sslPort;
		}

		public void setSslPort(int sslPort) {
			this.sslPort = sslPort;
		}
	}
}
