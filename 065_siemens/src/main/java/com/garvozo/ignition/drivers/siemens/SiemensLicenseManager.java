package com.garvozo.ignition.drivers.siemens;

import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;

/**
 * Follows the module's licence state; the drivers ask it whether the trial has run out.
 */
public final class SiemensLicenseManager implements LicenseStateUpdateListener {

    /**
     * Created eagerly with the class; every caller shares this one instance and its flag.
     */
    private static final SiemensLicenseManager INSTANCE = new SiemensLicenseManager();

    /**
     * Written by the licence event thread and read by the drivers.
     */
    private volatile boolean trialExpired = false;

    private SiemensLicenseManager() {}

    public static SiemensLicenseManager getInstance() {
        return INSTANCE;
    }

    public boolean isTrialExpired() {
        return trialExpired;
    }

    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        // Delegates so a starting state can be set through updateLicenseState without an event.
        updateLicenseState(e.getLicenseState());
    }

    /**
     * Only a trial licence that has run out counts as expired; any other mode, or a trial still
     * running, clears the flag.
     */
    public void updateLicenseState(LicenseState state) {
        // For example, Trial mode with an expired trial sets the flag, while any other mode clears
        // it even if isTrialExpired reports true.
        trialExpired = state.getLicenseMode() == LicenseMode.Trial && state.isTrialExpired();
    }
}
