package com.garvozo.catapult.control.view;

import com.garvozo.catapult.control.GcuClient;
import com.garvozo.catapult.requests.GcuRequest;
import com.garvozo.catapult.responses.ErrorResponse;
import com.garvozo.catapult.responses.GcuResponse;
import com.garvozo.catapult.responses.TimeoutResponse;

/**
 * Controller for the headless form of the GCU. Requests are passed to a GcuClient, and the request-specific handling
 * of the responses lives here: a response of the expected type is returned, anything else becomes an exception.
 */
public class HeadlessController implements GcuController {

	GcuClient client;
	String dataDir;
	String logsDir;

	public HeadlessController(GcuClient client, String dataDir, String logsDir) {
		this.client = client;
		this.dataDir = dataDir;
		this.logsDir = logsDir;
	}

	@Override
	public <T> T sendRequest(GcuRequest request, Class<T> expected) throws Exception {

		// A null response is passed straight back to the caller as null, without any type check.
		GcuResponse response = client.sendRequest(request);

		if(response == null) {
			return null;
		}

		if (response.getClass().isAssignableFrom(expected)) {
			return expected.cast(response);
		}

		// Timeout and error responses are turned into exceptions here, so callers only ever
		// receive the expected type or null.
		if (response instanceof TimeoutResponse) {
			throw new Exception(String.format("Request of type \"%s\" timed out.", request.getClass().getSimpleName()));

		} else if (response instanceof ErrorResponse) {
			// The exception message is the gateway's own error text.
			throw new Exception(((ErrorResponse) response).getErrorMessage());
		}

		// Any other response type is reported by naming both the expected and the actual class.
		throw new Exception(String.format("Expected response of type \"%s\" but got \"%s\".",
				expected.getSimpleName(), response.getClass().getSimpleName()));
	}

	@Override
	public String getDataDir() {
		return dataDir;
	}
	
	@Override
	public String getLogsDir() {
		return logsDir;
	}

}
