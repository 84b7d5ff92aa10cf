package com.garvozo.ignition.designer.gui;

/**
 * This interface defines how setting a particular {@code key} and {@code value}, and retrieving the {@code value}, 
 * given the {@code key}
 * @see ClientPropertyAwareObject
 */
public interface ClientPropertyAware {
	/**
	 * Stores a value under a key, replacing any previous value for it.
	 */
	void putClientProperty(Object key, Object value);

	/**
	 * Returns null for an unknown key.
	 */
	Object getClientProperty(Object key);
}
