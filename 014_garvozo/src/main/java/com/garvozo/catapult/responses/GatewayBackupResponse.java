/*
 * Serializable response that carries a gateway backup file path and an error message; both start
 * null and are filled only through their setters.
 */
package com.garvozo.catapult.responses;

public class GatewayBackupResponse implements GcuResponse {
	private static final long serialVersionUID = 1L;
	private String filePath;
	private String errorMessage;

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
