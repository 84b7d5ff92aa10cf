package com.garvozo.ignition.common.licensing;

import java.util.Objects;

/**
 * Covered by an activated license: the platform license and, for a module, the module's license.
 */
public class ActivatedLicenseState extends LicenseState {

    private static final long serialVersionUID = 1L;

    private final LicenseDetails platformLicense;
    private final LicenseDetails moduleLicense;

    /**
     * @param platformLicense the platform's license details
     * @param moduleLicense   the module's license details; for the platform itself, the platform's details again
     */
    public ActivatedLicenseState(LicenseDetails platformLicense, LicenseDetails moduleLicense) {
        this.platformLicense = platformLicense;
        // Neither argument is checked for null. For the platform itself both fields hold the same
        // details.
        this.moduleLicense = moduleLicense;
    }

    @Override
    public LicenseMode getLicenseMode() {
        // Always Activated, whatever the details contain.
        return LicenseMode.Activated;
    }

    @Override
    public LicenseDetails getPlatformLicense() {
        return platformLicense;
    }

    @Override
    public LicenseDetails getModuleLicense() {
        return moduleLicense;
    }

    @Override
    public boolean equals(Object o) {
        // Both details are compared with null-safe equality, because the constructor accepts
        // nulls.
        return this == o || (o instanceof ActivatedLicenseState that
            && Objects.equals(platformLicense, that.platformLicense)
            && Objects.equals(moduleLicense, that.moduleLicense));
    }

    @Override
    public int hashCode() {
        return Objects.hash(platformLicense, moduleLicense);
    }

    @Override
    public String toString() {
        return "Activated[platform=" + platformLicense + ", module=" + moduleLicense + "]";
    }
}
