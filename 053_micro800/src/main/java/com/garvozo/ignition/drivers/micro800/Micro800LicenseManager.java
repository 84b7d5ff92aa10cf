/*
 * Keeps one process-wide flag saying whether the module is running on an expired trial, refreshed
 * from license events. A single private instance is registered as a listener and is also seeded
 * once directly at setup. isTrialExpired reads the flag through an AtomicBoolean, so readers on
 * any thread see the latest write.
 */
package com.garvozo.ignition.drivers.micro800;

import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class Micro800LicenseManager implements LicenseStateUpdateListener {

    private static final Micro800LicenseManager INSTANCE = new Micro800LicenseManager();

    private final AtomicBoolean trialExpired = new AtomicBoolean();

    private Micro800LicenseManager() {
    }

    public static Micro800LicenseManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        updateLicenseState(e.getLicenseState());
    }

    protected void updateLicenseState(LicenseState state) {
        // True only when the mode is Trial and the trial is expired; any other mode clears the
        // flag even if isTrialExpired reports true.
        trialExpired.set(state.getLicenseMode() == LicenseMode.Trial && state.isTrialExpired());
    }

    public boolean isTrialExpired() {
        return trialExpired.get();
    }
}
