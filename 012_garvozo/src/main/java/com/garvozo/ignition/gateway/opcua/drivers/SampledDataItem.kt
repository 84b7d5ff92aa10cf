package com.garvozo.ignition.gateway.opcua.drivers

import com.garvozo.ignition.gateway.opcua.util.TickManager

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue

/**
 * Samples a monitored data item at its sampling interval: on each tick of the tick manager
 * sampleCurrentValue is asked for the value, which is given to the item. Sampling runs only while
 * the item's monitoring mode has sampling enabled.
 */
abstract class SampledDataItem(
    val item: DataItem,
    protected val scope: CoroutineScope,
    private val tickManager: TickManager,
) : Lifecycle {

    /**
     * Non-null exactly while registered; read and written only under this object's monitor.
     */
    private var tick: TickManager.Tick? = null

    abstract suspend fun sampleCurrentValue(currentTime: Long): DataValue

    override fun startup() {
        synchronized(this) {
            // The null check keeps a repeated startup from registering a second tick.
            if (tick == null && item.isSamplingEnabled) {
                tick = tickManager.registerForTick(item.samplingInterval.toLong(), ::sample)
            }
        }
    }

    override fun shutdown() {
        synchronized(this) {
            // Cancelled before clearing so no registration is left running; calling shutdown twice
            // is harmless.
            tick?.cancel()
            tick = null
        }
    }

    /**
     * The item's sampling interval may have been revised; the registration follows it.
     */
    fun itemModified() {
        synchronized(this) {
            // Does nothing while unregistered; the next startup reads the current interval anyway.
            tick?.modify(item.samplingInterval.toLong())
        }
    }

    fun monitoringModeChanged() {
        // Runs outside the lock; startup and shutdown each take it themselves.
        if (item.isSamplingEnabled) startup() else shutdown()
    }

    private suspend fun sample(currentTime: Long) {
        item.setValue(sampleCurrentValue(currentTime))
    }
}
