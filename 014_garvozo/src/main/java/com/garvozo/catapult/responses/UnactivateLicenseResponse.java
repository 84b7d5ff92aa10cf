package com.garvozo.catapult.responses;

/**
 * Answer to an UnactivateLicenseRequest. The response message is "SUCCESS", "FAIL" (with an error
 * message) or "RETURNED_FILE" (with the unactivation text to submit by hand).
 */
public class UnactivateLicenseResponse implements GcuResponse {
	private static final long serialVersionUID = 1L;

	/**
	 * All three start null. The response message decides which other field is filled: the error
	 * message for FAIL, the unactivation text for RETURNED_FILE.
	 */
	private String responseMessage = null;
	private String errorMessage = null;
	private String unactivationText = null;

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getUnactivationText() {
		return unactivationText;
	}

	public void setUnactivationText(String unactivationText) {
		this.unactivationText = unactivationText;
	}
}
