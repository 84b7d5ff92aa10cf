/*
 * Tracks whether a trial license has expired and notifies listeners only when that flag flips.
 * Both the gateway's update events and the hook's initial call go through updateLicenseState.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.common.licensing.LicenseMode
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener
import com.garvozo.ignition.gateway.opcua.util.atomic
import java.util.concurrent.CopyOnWriteArrayList

object LicenseManager : LicenseStateUpdateListener {
    var trialExpired by atomic(false)
    internal val listeners = CopyOnWriteArrayList<TrialStateListener>()

    override fun licenseStateUpdated(e: LicenseStateUpdateEvent) {
        updateLicenseState(e.licenseState)
    }

    internal fun updateLicenseState(state: LicenseState) {
        val prev = trialExpired
        // Any non-trial mode counts as not expired, so moving from an expired trial to a full
        // license fires onTrialReset.
        trialExpired = (state.licenseMode == LicenseMode.Trial && state.isTrialExpired)
        // An update that leaves the flag unchanged notifies no one.
        when {
            prev && !trialExpired -> listeners.forEach { it.onTrialReset() }
            !prev && trialExpired -> listeners.forEach { it.onTrialExpired() }
        }
    }

    interface TrialStateListener {
        fun onTrialExpired()
        fun onTrialReset()
    }
}
