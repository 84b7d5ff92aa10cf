// Stand-in for com.serotonin.bacnet4j.cache.RemoteEntityCachePolicy of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.cache;

import java.time.Duration;

/** How long a cached remote entity stays valid. */
public interface RemoteEntityCachePolicy {
    RemoteEntityCachePolicy NEVER_EXPIRE = new RemoteEntityCachePolicy() {};

    /** Valid for a fixed time after it was cached. */
    final class TimedExpiry implements RemoteEntityCachePolicy {
        private final Duration duration;

        public TimedExpiry(Duration duration) {
            // This stub keeps the duration but never checks it, so nothing expires here.
            this.duration = duration;
        }
    }
}
