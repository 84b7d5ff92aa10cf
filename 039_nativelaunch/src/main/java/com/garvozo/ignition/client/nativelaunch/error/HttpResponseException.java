package com.garvozo.ignition.client.nativelaunch.error;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Thrown when the gateway answers a request with a status other than 200 OK. Carries the status
 * code, its message and the requested URL so that callers can tell an overload (503) from other
 * failures.
 */
public class HttpResponseException extends IOException {
	private final int responseCode;
	private final String responseMessage;
	private final String url;

	/**
	 * Reads the status, message and URL from the connection; getResponseCode can itself throw an
	 * IOException.
	 */
	public HttpResponseException(HttpURLConnection con) throws IOException {
		this(con.getResponseCode(), con.getResponseMessage(), con.getURL().toString());
	}

	public HttpResponseException(int responseCode, String responseMessage, String url) {
		// Example: a 503 with message "busy" reads "HTTP 503 busy (" followed by the requested URL
		// and ")".
		super(String.format("HTTP %d %s (%s)", responseCode, responseMessage, url));
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.url = url;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public String getUrl() {
		return url;
	}
}
