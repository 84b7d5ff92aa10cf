/*
 * Tracks whether the module is running on an expired trial license, holding the flag in an
 * AtomicProperty that is updated whenever the gateway reports a license state change.
 */
package com.garvozo.ignition.drivers.omron

import com.garvozo.ignition.common.licensing.LicenseMode
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener
import com.garvozo.ignition.gateway.opcua.util.AtomicProperty

object OmronLicenseManager : LicenseStateUpdateListener {
    var trialExpired: Boolean by AtomicProperty(false)

    override fun licenseStateUpdated(e: LicenseStateUpdateEvent) {
        updateLicenseState(e.licenseState)
    }

    internal fun updateLicenseState(state: LicenseState) {
        // True only for Trial mode with an expired trial. Any other mode sets it back to false,
        // even if it was true before.
        trialExpired = state.licenseMode == LicenseMode.Trial && state.isTrialExpired
    }
}
