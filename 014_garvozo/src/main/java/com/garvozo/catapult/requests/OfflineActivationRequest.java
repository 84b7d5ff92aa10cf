/*
 * Request carrying a key string set in the constructor that can be replaced through setCdKeyStr
 * before use; shouldLog returns true.
 */
package com.garvozo.catapult.requests;

public class OfflineActivationRequest implements GcuRequest {

	private static final long serialVersionUID = 1L;

	private String cdKeyStr;

	public OfflineActivationRequest(String cdKey) {
		cdKeyStr = cdKey;
	}

	@Override
	public boolean shouldLog() {
		return true;
	}

	public String getCdKeyStr() {
		return cdKeyStr;
	}

	public void setCdKeyStr(String cdKeyStr) {
		this.cdKeyStr = cdKeyStr;
	}

}
