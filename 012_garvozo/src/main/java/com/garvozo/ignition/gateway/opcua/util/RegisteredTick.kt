/*
 * Handle for one callback registered with a TickManager. The callback is stored in the manager's
 * callbackMap under its rate in milliseconds. Both cancel and modify lock on the manager, edit
 * that map, then call checkTickerJobs so the manager's jobs follow the changed set of rates.
 */
package com.garvozo.ignition.gateway.opcua.util

import java.util.concurrent.CopyOnWriteArrayList

class RegisteredTick internal constructor(
    rateMillis: Long,
    private val manager: TickManager,
    private val callback: suspend (timestamp: Long) -> Unit,
) : TickManager.Tick {

    /**
     * This must equal the map key the callback is stored under, since both methods remove the
     * callback by this key.
     */
    var currentRate: Long = rateMillis

    override fun cancel() {
        synchronized(manager) {
            manager.callbackMap[currentRate]?.remove(callback)

            manager.checkTickerJobs()
        }
    }

    override fun modify(newRateMillis: Long) {
        synchronized(manager) {
            // Passing the same rate is a no-op, and the ticker jobs are not rechecked.
            if (currentRate != newRateMillis) {
                manager.callbackMap[currentRate]?.remove(callback)

                currentRate = newRateMillis

                val callbacks = manager.callbackMap.getOrPut(newRateMillis) { CopyOnWriteArrayList() }

                callbacks.add(callback)

                manager.checkTickerJobs()
            }
        }
    }
}
