package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * This class holds the result of the gateway's licensing calculation.
 * It's important to note that this is only the result of the calculation,
 * and not a summary of licensing as a whole.
 */
public class EffectiveLicense {

    /**
     * Captured once when the object is built, so it marks when this licensing result was
     * calculated, not when it is read.
     */
    private final ZonedDateTime licenseUpdatedDate = ZonedDateTime.now();
    private final LicenseDetailCollection licenseDetailCollection;
    private final Map<String, LicenseState> licenseStateMap;
    private final @Nullable PlatformLicenseInvalidException platformLicenseInvalidException;

    EffectiveLicense(
        LicenseDetailCollection licenseDetailCollection,
        Map<String, LicenseState> licenseStateMap,
        @Nullable PlatformLicenseInvalidException platformLicenseInvalidException
    ) {
        this.licenseDetailCollection = licenseDetailCollection;
        // Callers get a read-only view; changes made to the passed-in map by its owner still show
        // through it.
        this.licenseStateMap = Collections.unmodifiableMap(licenseStateMap);
        this.platformLicenseInvalidException = platformLicenseInvalidException;
    }

    public boolean isActivated() {
        // The entry under the empty-string key is the one read as the platform's state; a missing
        // entry counts as not activated.
        LicenseState state = licenseStateMap.get("");
        return (state != null) && (state.getLicenseMode() == LicenseMode.Activated);
    }

    public LicenseDetailCollection getLicenseDetailCollection() {
        return licenseDetailCollection;
    }

    public Map<String, LicenseState> getLicenseStateMap() {
        return licenseStateMap;
    }

    public ZonedDateTime getLicenseUpdatedDate() {
        return licenseUpdatedDate;
    }

    /**
     * An exception representing the platform's license being invalid, if this gateway is in that state.
     */
    public Optional<PlatformLicenseInvalidException> getPlatformLicenseInvalidException() {
        return Optional.ofNullable(platformLicenseInvalidException);
    }

    public boolean anyInTrial() {
        // True if at least one entry, platform or module, is in trial; an empty map gives false.
        return licenseStateMap.values().stream()
            .anyMatch(state -> state.getLicenseMode() == LicenseMode.Trial);
    }

    /**
     * This class extends Exception, and serves as a convenient way to determine whether the platform's
     * license is in an "invalid" or "not activated" state.
     */
    public static class PlatformLicenseInvalidException extends Exception {

        public PlatformLicenseInvalidException(String message) {
            super(message);
        }

        public PlatformLicenseInvalidException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
