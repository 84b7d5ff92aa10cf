/*
 * Client property store kept in a HashMap. dispose() empties it.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.util.gui.Disposable;

import java.util.HashMap;

public class ClientPropertyAwareObject
    implements ClientPropertyAware, Disposable {
	private final HashMap<Object, Object> clientProperty = new HashMap<Object, Object>();

	public void putClientProperty(Object key, Object value) {
		this.clientProperty.put(key, value);
	}

	public Object getClientProperty(Object key) {
		// Returns null both for a missing key and for a key stored with a null value.
		return clientProperty.get(key);
	}

	public void dispose() {
		clientProperty.clear();
	}
}
