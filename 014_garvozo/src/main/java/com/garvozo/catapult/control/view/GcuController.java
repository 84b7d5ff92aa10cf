/*
 * Contract for sending a GcuRequest that returns the expected response type, plus directory paths.
 */
package com.garvozo.catapult.control.view;

import com.garvozo.catapult.requests.GcuRequest;

public interface GcuController {
	
	<T> T sendRequest(GcuRequest request, Class<T> expected) throws Exception;
	
	String getDataDir();
	
	String getLogsDir();
	
}
