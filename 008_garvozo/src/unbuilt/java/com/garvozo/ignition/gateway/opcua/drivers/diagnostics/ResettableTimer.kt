/*
 * Exposes Dropwizard Metrics timer statistics through Metered and Sampling while letting callers
 * discard all recorded data. The current Timer sits in an AtomicReference, reset swaps in a fresh
 * one, and every getter reads the reference at call time.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.codahale.metrics.Metered
import com.codahale.metrics.Sampling
import com.codahale.metrics.Snapshot
import com.codahale.metrics.Timer
import java.util.concurrent.atomic.AtomicReference

/**
 * Wrapper for a Timer that can be reset by replacing it with a new one.
 */
class ResettableTimer : Metered, Sampling {
    private val timerRef = AtomicReference(Timer())

    /**
     * Fetch this for each update, because a Timer kept across reset() records into a discarded
     * instance that no getter reads.
     */
    internal val timer: Timer
        get() = timerRef.get()

    fun reset() {
        // Count, rates and snapshot restart from a new Timer, so a reader that runs during the
        // swap may see either instance.
        timerRef.set(Timer())
    }

    override fun getCount(): Long {
        return timer.count
    }

    override fun getMeanRate(): Double {
        return timer.meanRate
    }

    override fun getOneMinuteRate(): Double {
        return timer.oneMinuteRate
    }

    override fun getFiveMinuteRate(): Double {
        return timer.fiveMinuteRate
    }

    override fun getFifteenMinuteRate(): Double {
        return timer.fifteenMinuteRate
    }

    override fun getSnapshot(): Snapshot {
        return timer.snapshot
    }
}
