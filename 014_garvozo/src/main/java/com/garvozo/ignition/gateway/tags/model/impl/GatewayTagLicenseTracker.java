/*
 * Counts the tags registered against the license's tag limit, where a limit of 0 means no limit.
 * register() admits a tag only while the count stays within the limit, and unregisterTags() lowers
 * the count and hands any free slots to registered provider managers that have over-limit tags to
 * restart. licenseStateUpdated() reads the "tags" detail from the platform license and then either
 * restarts every provider's tags when a limit is first applied or removed, or shifts capacity by
 * restarting running or over-limit tags. The count, the limit and the provider list are guarded by
 * this instance's monitor, and only managers added through registerProviderLicenseTracker take
 * part in restarts.
 */
package com.garvozo.ignition.gateway.tags.model.impl;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.model.TagProviderLicenseManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Tracks the number of registered Tags allowed by the manager and restart ones that are over the limit when
 * a license update is gained.
 */
public class GatewayTagLicenseTracker implements LicenseStateUpdateListener {

    public static final String LICENSE_KEY = "tags";
    private static final String SYSTEM_TAG_PROVIDER = "System";

    private final GatewayContext context;

    /**
     * Number of tags currently admitted; it is set back to 0 whenever a limit is first applied or
     * removed, alongside restartAllTags on every provider.
     */
    private int count;

    /**
     * A value of 0 means unlimited, which is why every check below tests limit > 0 first.
     */
    private int limit = 0;

    /**
     * Kept in registration order, which decides which provider gets freed capacity first.
     */
    private final List<TagProviderLicenseManager> providerTrackers = new ArrayList<>();
    private LoggerEx log = TagLoggers.MGMT_LICENSE;

    public GatewayTagLicenseTracker(GatewayContext context) {
        this.context = context;
    }

    public int getRegistered() {
        synchronized (this) {
            return this.count;
        }
    }

    public void updateLimit(int value) {
        synchronized (this) {
            this.limit = value;
        }

    }

    public boolean isOver() {
        synchronized (this) {
            return limit > 0 && this.count > this.limit;
        }
    }

    public boolean isLimited() {
        synchronized (this) {
            return limit > 0;
        }
    }

    public int getCurrentLimit() {
        synchronized (this) {
            return this.limit;
        }
    }

    /**
     * Only meaningful when isLimited() is true; with limit 100 and count 80 this gives 20.
     */
    public int getRemainingTags() {
        synchronized (this) {
            return this.limit - this.count;
        }
    }

    /**
     * Register a tag.
     *
     * @return true if the tag can be registered.
     */
    public boolean register() {
        synchronized (this) {
            log.tracef("Registering tag. %d tags already registered, limit is %d", count, limit);
            // With limit 100 and count 100, count + 1 is 101 and the tag is refused; with count 99
            // it is accepted and count becomes 100. The warning goes through logOncePerMinute, so
            // repeated refusals log at most once a minute.
            if (limit > 0 && (count + 1) > limit) {
                LogUtil.logOncePerMinute(log, Level.WARN, String.format("Attempted to add tag to license limited to %d tags; %d tags already registered.", limit, count));
                return false;
            }
            count += 1;
            return true;
        }

    }

    public void unregister() {
        unregisterTags(1);
    }

    public void unregisterTags(int unregisterCount) {

        synchronized (this) {
            count -= unregisterCount;

            // Clamps the count so that unregistering more tags than were counted cannot drive it
            // negative.
            if (count < 0) {
                count = 0;
            }

            // With no limit (0) this is never positive, so no over-limit restarts happen.
            int freeSlots = limit - count;

            if (freeSlots > 0) {
                //there are some slots open, find a provider that needs some restarts.
                for (TagProviderLicenseManager tracker : providerTrackers) {
                    int tagsOverLimit = tracker.overLimitCount();
                    if (tagsOverLimit > 0) {
                        // Example: with 4 free slots and a provider 6 tags over, 4 are restarted,
                        // freeSlots drops to 0 and the loop stops.
                        int toStart = (tagsOverLimit > freeSlots ? freeSlots : tagsOverLimit);
                        tracker.restartOverLimitTags(toStart);
                        freeSlots -= toStart;
                    }
                    if (freeSlots <= 0) {
                        break;
                    }
                }
            }
            log.tracef("Unregistered %d tag(s), count is now %d.", unregisterCount, count);
        }

    }

    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent e) {

        // An absent license, or an absent tag detail, yields null, which the blank check below
        // turns into 0 (unlimited).
        String limitStr = context.getLicenseManager().getPlatformLicense().map(l -> l.getLicenseDetail(LICENSE_KEY)).orElse(null);

        int val = 0;

        try {
            val = StringUtils.isBlank(limitStr) ? val : Integer.parseInt(limitStr);
        } catch (Exception ex) {
            log.error("Invalid parameter in license file for tag limit.", ex);
            return;
        }


        synchronized (this) {
            // Only a change between unlimited and limited restarts every provider; changes between
            // two limits adjust only the difference.
            if (limit == 0 && val > 0) {
                // this is the first time the license has applied limits, any running tags will be stopped
                limit = val;
                count = 0;
                log.infof("Applying tag limited license with %d tags", limit);
                for (TagProviderLicenseManager tracker : providerTrackers) {
                    tracker.restartAllTags();
                }
            } else if (limit > 0 && val == 0) {
                // the license type has changed to something with no tag limit, turn all tags on.
                limit = val;
                count = 0;
                log.debugf("Tag limited license removed, all tags must be restarted", limit);
                for (TagProviderLicenseManager tracker : providerTrackers) {
                    tracker.restartAllTags();
                }
            } else {


                // Also covers the case where both old and new values are 0, where the difference
                // is 0 and nothing is restarted. Example: going from 500 to 300 gives -200, so 200
                // running tags are handled by handleCapacityDecrease.
                int capacityDiff = val - limit;

                //set the new limit
                limit = val;

                if (capacityDiff < 0) {

                    //we have less than before. Turn off running tags
                    capacityDiff = Math.abs(capacityDiff);
                    handleCapacityDecrease(capacityDiff);

                } else if (capacityDiff > 0) {
                    // we have more tags, turn some back on.
                    handleCapacityIncrease(capacityDiff);
                }
            }

        }
    }

    /**
     * Called only from inside the synchronized block in licenseStateUpdated. It spreads toStop
     * over providers in order. Example: with toStop 5, provider A running 3 gets
     * restartRunningTags(3), leaving 2; provider B running 10 then gets 2, and the loop stops.
     */
    private void handleCapacityDecrease(int toStop) {
        int toRestart = 0;
        for (TagProviderLicenseManager tracker : providerTrackers) {
            int runningTags = tracker.runningCount();
            if (runningTags > toStop) {
                toRestart = toStop;
            } else {
                toRestart = runningTags;
            }
            toStop -= toRestart;
            tracker.restartRunningTags(toRestart);
            if (toStop <= 0) {
                break;
            }
        }
    }

    /**
     * Called only under the monitor from licenseStateUpdated. It hands the added capacity to
     * providers with over-limit tags in order, and each provider gets at most what remains.
     */
    private void handleCapacityIncrease(int newCapacity) {
        int toRestart = 0;
        for (TagProviderLicenseManager tracker : providerTrackers) {
            int overLimitTags = tracker.overLimitCount();
            if (overLimitTags > 0) {

                if (overLimitTags > newCapacity) {
                    // only part of the over-limit tags fit in the new capacity.
                    toRestart = newCapacity;
                    newCapacity = 0;
                } else {
                    toRestart = overLimitTags;
                    newCapacity -= toRestart;
                }
                tracker.restartOverLimitTags(toRestart);
            }
            if (newCapacity <= 0) {
                break;
            }
        }
    }

    public void shutdown() {
        // Drops every provider manager so that later license updates or unregistrations restart
        // nothing.
        providerTrackers.clear();
    }

    public void registerProviderLicenseTracker(TagProviderLicenseManager providerTracker) {
        synchronized (this) {
            providerTrackers.add(providerTracker);
        }

    }

    public void unregisterProviderLicenseTracker(TagProviderLicenseManager providerTracker) {
        synchronized (this) {
            providerTrackers.remove(providerTracker);
        }
    }

}
