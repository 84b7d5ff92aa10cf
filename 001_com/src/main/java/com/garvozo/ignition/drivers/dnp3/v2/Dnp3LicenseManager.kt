/*
 * Tracks whether the trial license has expired and notifies registered TrialStateListener
 * instances when that flag flips. licenseStateUpdated compares the old value with the event's
 * value, so listeners run only on a transition.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener
import com.garvozo.ignition.gateway.opcua.util.atomic

import java.util.concurrent.CopyOnWriteArrayList

import org.slf4j.LoggerFactory

@Suppress("MemberVisibilityCanBePrivate")
object Dnp3LicenseManager : LicenseStateUpdateListener {

    private val logger = LoggerFactory.getLogger(Dnp3LicenseManager::class.java)

    var trialExpired by atomic(false)

    /**
     * A copy-on-write list lets listeners be added or removed while a notification loop iterates
     * over a snapshot.
     */
    internal val listeners = CopyOnWriteArrayList<TrialStateListener>()

    override fun licenseStateUpdated(event: LicenseStateUpdateEvent) {
        var previousTrialExpired = trialExpired
        trialExpired = event.licenseState.isTrialExpired
        if (previousTrialExpired && !trialExpired) {
            logger.info("Trial reset")
            listeners.forEach(TrialStateListener::onTrialReset)
        } else if (!previousTrialExpired && trialExpired) {
            logger.info("Trial expired")
            listeners.forEach(TrialStateListener::onTrialExpired)
        }
    }

    interface TrialStateListener {
        fun onTrialReset()
        fun onTrialExpired()
    }
}
