package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.tags.NodeId;

/**
 * Keep track of how many tags are running, how many tags are beyond the max running count for licensing purposes
 */
public interface TagProviderLicenseManager {
    /**
     * Returns a boolean, presumably false once the tag exceeds the licensed running limit.
     */
    boolean registerTag(NodeId id);
    void unregisterTag(NodeId id);
    int runningCount();
    int overLimitCount();

    void restartOverLimitTags(int overLimitCount);
    void restartRunningTags(int hwCount);
    void restartAllTags();

    /**
     * Whether the gateway's trial period has run out, which stops tag event scripts.
     */
    boolean isTrialExpired();
}
