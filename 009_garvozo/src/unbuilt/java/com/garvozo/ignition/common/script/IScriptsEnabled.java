package com.garvozo.ignition.common.script;

/**
 * Tells whether scripts processing is turned on.
 */
public interface IScriptsEnabled {

	/**
	 * @return true if scripts are enabled and false otherwise
	 */
	public boolean isScriptsEnabled();
}
