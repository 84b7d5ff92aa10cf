package com.garvozo.ignition.gateway.licensing.cloud;

import java.util.Map;

import org.jspecify.annotations.NonNull;

/**
 * Usage-reporting counterpart to CloudProxy: it submits metered usage records instead of verifying
 * a license token.
 */
public interface CloudUsageProxy {

    /**
     * @param environmentDetails the other details about the Gateway host environment that can be shared.
     */
    void contributeEnvironmentDetails(@NonNull Map<String, String> environmentDetails);

    /**
     * @return the implemented cloud platform
     */
    CloudPlatform getCloudPlatform();

    /**
     * @return the vendor id: i.e., AWS
     */
    default String getVendorId() { return getCloudPlatform().getVendorId();}

    /**
     * Submit a usage record to the cloud provider.
     * @param usageRecord the usage record to submit
     * @return the result of the submission
     */
    CloudUsageSubmissionResult submitUsageRecord(CloudUsageRecord usageRecord);

}
