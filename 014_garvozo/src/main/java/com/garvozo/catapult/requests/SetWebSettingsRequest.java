/*
 * Request wrapping a WebServerDetails object through a final reference, which fixes the reference
 * but not the object's contents. Because GcuRequest is Serializable, details must also be
 * serializable for the request to serialize.
 */
package com.garvozo.catapult.requests;

import com.garvozo.catapult.responses.GetWebSettingsResponse;

public class SetWebSettingsRequest implements GcuRequest {

	private final GetWebSettingsResponse.WebServerDetails details;

	public SetWebSettingsRequest(GetWebSettingsResponse.WebServerDetails details) {
		this.details = details;
	}

	public GetWebSettingsResponse.WebServerDetails getDetails() {
		return details;
	}

	@Override
	public boolean shouldLog() {
		return true;
	}
}
