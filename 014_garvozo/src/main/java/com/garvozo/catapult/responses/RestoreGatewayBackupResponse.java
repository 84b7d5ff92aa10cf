/*
 * Serializable response for a backup restore that carries a file path and a response message. Both
 * fields start null and are filled only through their setters.
 */
package com.garvozo.catapult.responses;

public class RestoreGatewayBackupResponse implements GcuResponse {
	private static final long serialVersionUID = 1L;
	private String filePath;
	private String responseMessage;

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
	
	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String theMessage) {
		this.responseMessage = theMessage;
	}
}
