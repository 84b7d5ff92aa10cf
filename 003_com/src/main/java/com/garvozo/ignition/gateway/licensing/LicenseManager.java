package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseState;

import java.util.Optional;

/**
 * LicenseManager is the central manager for Ignition license management.
 * Use this class to register a {@link #addLicenseStateUpdateListener(LicenseStateUpdateListener)}
 * or obtain a reference to the {@link com.garvozo.ignition.common.licensing.LicenseDetails}
 * for your module or the Platform.
 */
public interface LicenseManager {

    /**
     * Add a {@link LicenseStateUpdateListener} for a specific module specified by the given
     * <code>moduleId</code>. Invoking this version will get notifications of the given module's
     * {@link com.garvozo.ignition.common.licensing.LicenseState}
     * @param moduleId specified module
     * @param lsul listener
     */
    void addLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener lsul);

    /**
     * Add a listener specifically for listening to the {@link LicenseState} of your module.
     * @param lsul listener
     */
    void addLicenseStateUpdateListener(LicenseStateUpdateListener lsul);

    /**
     * Add a listener to get notification of the current state of the Platform license.
     * @param listener listener
     */
    void addPlatformLicenseStateUpdateListener(LicenseStateUpdateListener listener);
    /**
     * Remove a license state update listener for a specific module.
     * @param moduleId specified module
     * @param l listener
     */
    void removeLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener l);

    /**
     * Remove a license state update listener.
     * @param l listener
     */
    void removeLicenseStateUpdateListener(LicenseStateUpdateListener l);

    /**
     * Remove a listener for the Platform License.
     * @param listener listener
     */
    void removePlatformLicenseStateUpdateListener(LicenseStateUpdateListener listener);

    /**
     * Get the {@link com.garvozo.ignition.common.licensing.LicenseDetails} for a particular module.
     * Use this method to obtain this information for your module.
     * @param moduleId module of interest
     * @return an Optional holding the {@link LicenseDetails}, if any
     */
    Optional<LicenseDetails> getModuleLicense(String moduleId);

    /**
     * Get the {@link com.garvozo.ignition.common.licensing.LicenseDetails} for the Platform installed
     * on this gateway.
     * @return an Optional holding the {@link LicenseDetails}, if any
     */
    Optional<LicenseDetails> getPlatformLicense();

    /**
     * If true, this gateway instance is currently activated.
     * @return true if this instance is currently activated.
     */
    boolean isActivated();

    /**
     * Returns a simple summary of the current {@link LicenseState}.  This may return
     * null if the state is not known.
     *
     * @param moduleId module of interest
     * @return license state
     */
    LicenseState getLicenseState(String moduleId);

    /**
     * Return current Platform {@link LicenseState}.  This may return
     * null if this state is not available.
     *
     * @return license state or null.
     */
    LicenseState getPlatformLicenseState();

    /**
     * Returns the demo time remaining.
     * @return demo time remaining
     */
    int getDemoTimeRemaining();

    /**
     * Get the current license.
     * @return the current license.
     */
    License getLicense();
}
