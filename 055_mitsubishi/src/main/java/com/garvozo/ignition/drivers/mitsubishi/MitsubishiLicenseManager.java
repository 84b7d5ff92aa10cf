/*
 * Keeps one shared flag for whether this module's trial period has expired. The module hook
 * registers the single instance as a license listener and seeds it once at setup. After that, each
 * license update event overwrites the flag.
 */
package com.garvozo.ignition.drivers.mitsubishi;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;

public class MitsubishiLicenseManager implements LicenseStateUpdateListener {

    private static final MitsubishiLicenseManager INSTANCE = new MitsubishiLicenseManager();

    public static MitsubishiLicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Volatile so a write from the listener thread is seen by readers on any other thread. It
     * stays false until the first update.
     */
    private volatile boolean trialExpired;

    private MitsubishiLicenseManager() {}

    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        updateLicenseState(e.getLicenseState());
    }

    protected void updateLicenseState(LicenseState state) {
        trialExpired = state.isTrialExpired();
    }

    public boolean isTrialExpired() {
        return trialExpired;
    }
}
