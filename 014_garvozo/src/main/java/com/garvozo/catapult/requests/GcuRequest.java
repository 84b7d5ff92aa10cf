package com.garvozo.catapult.requests;

import java.io.Serializable;

/**
 * A request from the gcu that can be sent to the gateway server. Requests are how the gcu interacts with the gateway.
 */
public interface GcuRequest extends Serializable {

	/**
	 * If true, the action will be logged; if false, will not be logged.
	 */
	public boolean shouldLog();
}
