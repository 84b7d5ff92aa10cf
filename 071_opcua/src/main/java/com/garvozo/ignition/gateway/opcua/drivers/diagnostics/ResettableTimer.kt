/*
 * Serves a Codahale Timer's count, snapshot and rates through a holder that can replace the Timer.
 * After reset, all later reads start from a new, empty Timer.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.codahale.metrics.Metered
import com.codahale.metrics.Sampling
import com.codahale.metrics.Snapshot
import com.codahale.metrics.Timer

import java.util.concurrent.atomic.AtomicReference

class ResettableTimer : Metered, Sampling {
    /**
     * An AtomicReference lets reset swap the Timer while other threads read it.
     */
    private val timerRef = AtomicReference(Timer())

    internal val timer: Timer
        get() = timerRef.get()

    fun reset() {
        timerRef.set(Timer())
    }

    /**
     * Each getter fetches the current Timer on its own, so a reset between two calls can mix
     * values from the old Timer and the new one.
     */
    override fun getCount() = timer.count

    override fun getSnapshot(): Snapshot = timer.snapshot

    override fun getMeanRate() = timer.meanRate

    override fun getOneMinuteRate() = timer.oneMinuteRate

    override fun getFiveMinuteRate() = timer.fiveMinuteRate

    override fun getFifteenMinuteRate() = timer.fifteenMinuteRate
}
