package com.garvozo.ignition.gateway.licensing.cloud;

import java.util.Map;

import org.jspecify.annotations.NonNull;

/**
 * Interface for genericizing verification of tamper-proof licenses issued via a delegate cloud provider.
 */
public interface CloudProxy {

    /**
     * Verify the tamper-proof token.
     * @return true if the token is still valid.
     */
    boolean verifyLicense();

    /**
     * @param environmentDetails the other details about the Gateway host environment that can be shared.
     */
    void contributeEnvironmentDetails(@NonNull Map<String, String> environmentDetails);
    /**
     *
     * @return the implemented cloud platform
     */
    CloudPlatform getCloudPlatform();

    /**
     * @return the vendor id: i.e. AWS
     */
    default String getVendorId() { return getCloudPlatform().getVendorId();}

}
