/*
 * Callback that turns each received GcuRequest into the GcuResponse to send back, as
 * GcuRequestServer uses it.
 */
package com.garvozo.catapult;

import com.garvozo.catapult.requests.GcuRequest;
import com.garvozo.catapult.responses.GcuResponse;

public interface GcuRequestReceiver {
    public GcuResponse requestReceieved(GcuRequest request);
}
