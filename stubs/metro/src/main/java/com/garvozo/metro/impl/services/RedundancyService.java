// Stands in for com.garvozo.metro.impl.services.RedundancyService of the gateway network library.
package com.garvozo.metro.impl.services;

import com.garvozo.metro.api.ServerId;

/**
 * The service every gateway registers itself: its redundancy activity level.
 */
public interface RedundancyService {
    ServerId.ActivityLevel getActivityLevel();
}
