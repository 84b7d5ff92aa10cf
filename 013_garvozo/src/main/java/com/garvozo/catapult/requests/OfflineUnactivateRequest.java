/*
 * Serializable request carrying a license key for offline unactivation; shouldLog is always true.
 */
package com.garvozo.catapult.requests;

import org.jspecify.annotations.Nullable;

public class OfflineUnactivateRequest implements GcuRequest {
    private static final long serialVersionUID = -8669506060588617463L;

    private String licenseKey;

    public OfflineUnactivateRequest() {}

    public OfflineUnactivateRequest(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    @Override
    public boolean shouldLog() {
        return true;
    }

    public @Nullable String getLicenseKey() {
        return licenseKey;
    }
}
