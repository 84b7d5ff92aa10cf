/*
 * Keeps a trial-expired flag in step with gateway license events and notifies registered listeners
 * only when that flag changes.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.common.licensing.LicenseMode
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener
import com.garvozo.ignition.gateway.opcua.util.atomic
import java.util.concurrent.CopyOnWriteArrayList
import org.slf4j.LoggerFactory

/**
 * Tracks the driver's current license state.
 */
internal object Dnp3LicenseManager : LicenseStateUpdateListener {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Starts false; the module hook seeds it from the current license state during setup.
     */
    var trialExpired by atomic(false)

    /**
     * Copy-on-write, so listeners may be added or removed while a notification loop is running.
     */
    internal val listeners = CopyOnWriteArrayList<TrialStateListener>()

    interface TrialStateListener {
        fun onTrialExpired()
        fun onTrialReset()
    }

    override fun licenseStateUpdated(event: LicenseStateUpdateEvent) {
        val previouslyInTrialExpired = trialExpired
        // Expired only in Trial mode with an expired trial, so for example moving to any other
        // mode after expiry clears the flag and fires onTrialReset.
        trialExpired = event.licenseState.licenseMode == LicenseMode.Trial && event.licenseState.isTrialExpired

        // An event that leaves the flag unchanged triggers no callbacks.
        if (previouslyInTrialExpired && !trialExpired) {
            logger.info("Trial reset")
            listeners.forEach(TrialStateListener::onTrialReset)
        } else if (!previouslyInTrialExpired && trialExpired) {
            logger.info("Trial expired")
            listeners.forEach(TrialStateListener::onTrialExpired)
        }
    }
}
