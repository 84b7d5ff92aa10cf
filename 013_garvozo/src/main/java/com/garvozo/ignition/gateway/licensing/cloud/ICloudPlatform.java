/*
 * Gives a platform's vendor id and the type string used when storing it.
 */
package com.garvozo.ignition.gateway.licensing.cloud;

public interface ICloudPlatform {
    String getVendorId();
    String getPlatformType();
}
