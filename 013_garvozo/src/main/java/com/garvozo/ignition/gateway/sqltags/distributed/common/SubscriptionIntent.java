/*
 * Base intent for dispatching tag value change events; each instance's name is a fixed prefix plus
 * the given id, and two integer codes mark success or a missing subscription.
 */
package com.garvozo.ignition.gateway.sqltags.distributed.common;

import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;

@IntentInfo(
        system = "Remote Tags", task = "Tag Value Change",
        description = "Dispatches tag value change events"
)
public abstract class SubscriptionIntent implements Intent<Object, Integer> {

    private static final String BASE_NAME = "tagsubupd_";
    
    public static final int RES_OK = 0;
    public static final int RES_NO_SUB = 1;
    
    private String name;

    public SubscriptionIntent(String id) {
        // For example, an id of "7" yields the name "tagsubupd_7".
        this.name = BASE_NAME + id;
    }

    public String getName() {
        return name;
    }
}
