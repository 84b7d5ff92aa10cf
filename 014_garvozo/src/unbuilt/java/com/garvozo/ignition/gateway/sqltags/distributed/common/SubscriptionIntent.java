package com.garvozo.ignition.gateway.sqltags.distributed.common;

import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;

/**
 * Intent sent via the data bus to encapsulate one or more updates to one or more tags.
 */
@IntentInfo(system="Remote Tags", task="Update Subscription", description="Dispatches a tag subscription update")
public abstract class SubscriptionIntent implements Intent<Object, Integer> {

	/**
	 * Result codes for the Integer the intent answers with.
	 */
	public static final int RES_OK = 0;
	public static final int RES_NO_SUB = 1;
	
	/**
	 * The intent name is this prefix plus the given id. For example, id "abc" gives
	 * "tagsubupd_abc".
	 */
	private static final String BASE_NAME = "tagsubupd_";
	
	private String name;
	
	public SubscriptionIntent(String id) {
		name = BASE_NAME + id;
	}
	
	public String getName() {
		return name;
	}
}
