/*
 * Serializable response for an offline unactivation that carries the unactivation text and an
 * error message. Both start null and stay null unless their setters are called.
 */
package com.garvozo.catapult.responses;

public class OfflineUnactivateResponse implements GcuResponse {

	private static final long serialVersionUID = -7318661798907702078L;
	
	private String unactivationText = null;
	private String errorMessage = null;
	
	public String getUnactivationText() {
		return unactivationText;
	}

	public void setUnactivationText(String unactivationText) {
		this.unactivationText = unactivationText;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
