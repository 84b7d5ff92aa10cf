/*
 * Payload-free request whose shouldLog method returns false.
 */
package com.garvozo.catapult.requests;

public class GetWebSettingsRequest implements GcuRequest {
	@Override
	public boolean shouldLog() {
		return false;
	}
}
