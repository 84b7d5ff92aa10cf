/*
 * Lists the known cloud platforms. The platform type is the constant's name, which is the text
 * kept in the marker file. AWS and AWSUsage share the vendor id "AWS", and None and Unknown return
 * null.
 */
package com.garvozo.ignition.gateway.licensing.cloud;

public enum CloudPlatform implements ICloudPlatform {
    AWS {
        @Override
        public String getVendorId() { return "AWS"; }
    },
    Azure {
        @Override
        public String getVendorId() { return "Azure"; }
    },
    AWSUsage {
        @Override
        public String getVendorId() { return "AWS"; }
    },
    None,
    Unknown;

    @Override
    public String getVendorId() { return null; }

    @Override
    public String getPlatformType() { return this.name(); }
}
