package com.garvozo.ignition.common;

/**
 * An interface for marking an object as being able to be converted
 * to a HTML representation.
 */
public interface WebFormattable {
	/**
	 * @return An end-user friendly HTML representation of the object.
	 */
	public String toHTML();
}
