/*
 * Tracks whether the trial has expired and notifies registered listeners only when that state
 * flips. License events arrive through licenseStateUpdated, which delegates to updateLicenseState.
 * Listeners sit in a copy-on-write list, so they can be added while a notification loop runs.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener
import com.garvozo.ignition.gateway.opcua.util.atomic
import java.util.concurrent.CopyOnWriteArrayList

object LicenseManager : LicenseStateUpdateListener {

    interface TrialStateListener {
        fun onTrialExpired()
        fun onTrialReset()
    }

    var trialExpired by atomic(false)

    internal val listeners = CopyOnWriteArrayList<TrialStateListener>()

    override fun licenseStateUpdated(e: LicenseStateUpdateEvent) =
        updateLicenseState(e.licenseState)

    internal fun updateLicenseState(state: LicenseState) {
        // Capturing the old value first lets the checks below tell a change from a repeat. False
        // then true fires onTrialExpired, true then false fires onTrialReset, and an unchanged
        // value fires nothing.
        val previouslyExpired = trialExpired
        trialExpired = state.isTrialExpired

        if (previouslyExpired && !trialExpired) {
            listeners.forEach { it.onTrialReset() }
        } else if (!previouslyExpired && trialExpired) {
            listeners.forEach { it.onTrialExpired() }
        }
    }
}
