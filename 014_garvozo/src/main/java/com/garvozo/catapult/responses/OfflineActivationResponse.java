package com.garvozo.catapult.responses;

/**
 * Answer to an OfflineActivationRequest: either the encoded activation request to save as
 * activation_request.txt, or an error message. Whichever was not set stays null.
 */
public class OfflineActivationResponse implements GcuResponse {
	private static final long serialVersionUID = 1L;

	/**
	 * One of the two is expected to be set; a new response has neither.
	 */
	private String encodedRequest = null;
	private String errorMessage = null;

	public String getEncodedRequest() {
		return encodedRequest;
	}

	public void setEncodedRequest(String encodedRequest) {
		this.encodedRequest = encodedRequest;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
