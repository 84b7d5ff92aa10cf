/*
 * Wraps a serializable payload with the provider string it belongs to, so both travel as one
 * serializable object; only the constructor sets them.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync;

import java.io.Serializable;

public class RuntimeStatePayload implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private final static long serialVersionUID = 1L;

	private String provider;
	private Serializable payload;

	public RuntimeStatePayload(String provider, Serializable payload) {
		this.provider = provider;
		this.payload = payload;
	}

	public Serializable getPayload() {
		return payload;
	}

	public String getProvider() {
		return provider;
	}


}
