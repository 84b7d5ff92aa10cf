package com.garvozo.catapult.responses;

/**
 * Answer to an ApplyLicenseRequest: the error message stays null when the license was applied.
 */
public class ApplyLicenseResponse implements GcuResponse {
	private static final long serialVersionUID = 1L;

	/**
	 * A new response reports success until an error message is set.
	 */
	private String errorMessage = null;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
