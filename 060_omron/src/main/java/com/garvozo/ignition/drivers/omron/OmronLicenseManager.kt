/*
 * Tracks whether a trial license has expired, keeping a single shared flag that is recomputed from
 * each license state the gateway reports or that the module hook passes in at setup.
 */
package com.garvozo.ignition.drivers.omron

import com.garvozo.ignition.common.licensing.LicenseMode
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener
import com.garvozo.ignition.gateway.opcua.util.AtomicProperty

object OmronLicenseManager : LicenseStateUpdateListener {

    var trialExpired by AtomicProperty(false)

    override fun licenseStateUpdated(e: LicenseStateUpdateEvent) {
        updateLicenseState(e.licenseState)
    }

    internal fun updateLicenseState(state: LicenseState) {
        // Only Trial mode with an expired trial sets the flag, and any other mode clears it.
        trialExpired = state.licenseMode == LicenseMode.Trial && state.isTrialExpired
    }

}
