package com.garvozo.ignition.common;

/**
 * <p>Interface for classes that have internal state that can get included
 * in a diagnostics sample</p>
 */
public interface Diagnosable {
	
	/**
	 * Called to add this object's internal state to the given sample.
	 */
	void sampleDiagnostics(final DiagnosticsSample sample);
	
}
