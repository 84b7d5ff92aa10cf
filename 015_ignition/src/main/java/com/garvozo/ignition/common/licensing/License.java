package com.garvozo.ignition.common.licensing;

import com.garvozo.ignition.common.licensing.hash.SystemHash;

import java.util.List;

/**
 * A license as the gateway holds it: the key it was sold under, the system it is bound to, and what it grants to
 * the platform and to modules. A license that grants the platform is a primary license; one that grants only
 * modules is a secondary license added beside it.
 */
public interface License {

    /**
     * @return the key the license was sold under
     */
    CDKey getCDKey();

    /**
     * @return the id of the system the license is bound to (licenses from version 2 on), or null
     */
    String getSystemId();

    /**
     * @return the version of the license format: 1 for licenses bound to a {@link SystemHash}, 2 and up for
     *     licenses bound to a system id
     */
    int getVersion();

    /**
     * @return the hash of the system a version 1 license is bound to, or null
     */
    SystemHash getSystemHash();

    /**
     * @return what the license grants to the platform, or null if it grants only modules
     */
    LicenseDetails getPlatformLicense();

    /**
     * @return what the license grants to each module
     */
    List<LicenseDetails> getModuleLicenses();

    /**
     * @return true if the license grants the platform, false if it only adds modules
     */
    default boolean isPrimaryLicense() {
        return getPlatformLicense() != null;
    }

    /**
     * @return true if the platform license carries the {@code developer} flag
     */
    default boolean isDeveloperLicense() {
        LicenseDetails platform = getPlatformLicense();
        return platform != null && platform.checkFlag("developer");
    }
}
