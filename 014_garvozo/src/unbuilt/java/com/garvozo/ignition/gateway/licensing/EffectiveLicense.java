/*
 * Holds one license evaluation: the loaded details, a read-only map of license states by module
 * ID, and the platform activation failure, if any. The empty-string key stands for the platform
 * and is what isActivated reads. anyInTrial scans every state, platform and modules alike.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * The final performed result of license confirmation, including any platform activation failure
 * and the license details and states that were loaded.
 */
public class EffectiveLicense {
    /**
     * Set by the field initializer when the object is built, not when the licenses were read.
     */
    private final DateTime licenseUpdatedDate = DateTime.now();
    private final LicenseDetailCollection licenseDetailCollection;
    private final Map<String, LicenseState> licenseStateMap;

    @Nullable
    private final PlatformLicenseInvalidException platformLicenseInvalidException;

    EffectiveLicense(LicenseDetailCollection licenseDetailCollection,
                     Map<String, LicenseState> licenseStateMap,
                     @Nullable PlatformLicenseInvalidException platformLicenseInvalidException)
    {
        this.licenseDetailCollection = licenseDetailCollection;
        // unmodifiableMap wraps rather than copies, so later changes to the caller's map still
        // show through this view.
        this.licenseStateMap = Collections.unmodifiableMap(licenseStateMap);
        this.platformLicenseInvalidException = platformLicenseInvalidException;
    }

    public boolean isActivated() {
        LicenseState state = licenseStateMap.get("");

        // A missing platform entry counts as not activated rather than throwing.
        return  state != null && state.getLicenseMode() == LicenseMode.Activated;
    }

    public LicenseDetailCollection getLicenseDetailCollection() {
        return licenseDetailCollection;
    }

    /**
     * Returns an unmodifiable map of LicenseStates by module id (including "" for platform license)
     */
    public Map<String, LicenseState> getLicenseStateMap() {
        return licenseStateMap;
    }

    public DateTime getLicenseUpdatedDate() {
        return licenseUpdatedDate;
    }

    public Optional<PlatformLicenseInvalidException> getPlatformLicenseInvalidException() {
        // Empty when platform activation did not fail, so callers need no null check.
        return Optional.ofNullable(platformLicenseInvalidException);
    }

    /**
     * Returns true if any license state is in trial mode.
     */
    public boolean anyInTrial() {
        return licenseStateMap.values().stream()
                .anyMatch(s -> s.getLicenseMode() == LicenseMode.Trial);
    }

    public static class PlatformLicenseInvalidException extends Exception {
        public PlatformLicenseInvalidException(String message) {
            super(message);
        }

        public PlatformLicenseInvalidException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
