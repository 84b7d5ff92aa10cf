package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.DemoCountdownState;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.runtimelock.RuntimeLock;

/**
 * Gateway-side access to the installed license and to per-module license state; listeners are
 * registered per module id.
 */
public interface LicenseManager {

    /**
     * Adds a LicenseStateUpdateListener to listen for changes in license state of a module.
     * @param moduleId module id to listen for.
     * @param listener listener that will be added.
     */
    void addLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener);

    /**
     * remove a LicenseStateUpdateListener.
     * @param moduleId module id that the listener was listening to.
     * @param listener listener that will be removed.
     */
    void removeLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener);


    /**
     * Get the current license.
     * @return the current license.
     */
    License getLicense();

    /**
     * Returns the runtime lock held alongside the license; its contents are not interpreted here.
     */
    RuntimeLock getOEMLock();

    /**
     * Retrieves the current license state of a specific module.
     * @param moduleId module id to get the license state of.
     * @return The state of the license for the given module.
     */
    LicenseState getLicenseState(String moduleId);


    /**
     * Get the duration of time remaining in the demo.
     * @return Duration of time remaining in the demo.
     */
    int getDemoTimeRemaining();

    /** @return Returns the current {@link DemoCountdownState} */
    DemoCountdownState getDemoCountdownState();
}
