package com.garvozo.ignition.common.licensing;

import java.util.Objects;

/**
 * Not allowed to run, with the reason why (e.g. the module is not permitted on this edition).
 */
public class InvalidLicenseState extends LicenseState {

    private static final long serialVersionUID = 1L;

    private final String reason;

    public InvalidLicenseState(String reason) {
        this.reason = reason;
    }

    @Override
    public LicenseMode getLicenseMode() {
        return LicenseMode.Invalid;
    }

    /**
     * @return the localized reason the license is invalid
     */
    public String getReason() {
        return reason;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof InvalidLicenseState that && Objects.equals(reason, that.reason));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(reason);
    }

    @Override
    public String toString() {
        return "Invalid[" + reason + "]";
    }
}
