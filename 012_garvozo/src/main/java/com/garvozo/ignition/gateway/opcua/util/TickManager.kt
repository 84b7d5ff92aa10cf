package com.garvozo.ignition.gateway.opcua.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

/**
 * Shares one ticker coroutine per rate among all callbacks registered at that rate: every
 * rateMillis the ticker calls each callback with the current time (ms). A ticker starts when its
 * rate gets its first callback and stops when the last one is cancelled.
 */
class TickManager(private val coroutineScope: CoroutineScope) {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Rate (ms) to the callbacks ticked at that rate; changed only while holding this manager's
     * lock.
     */
    internal val callbackMap = ConcurrentHashMap<Long, CopyOnWriteArrayList<suspend (timestamp: Long) -> Unit>>()

    /**
     * A plain HashMap is enough because it is only touched inside synchronized(this).
     */
    private val tickerJobs = HashMap<Long, Job>()

    /**
     * A registration: cancel removes the callback, modify moves it to another rate.
     */
    interface Tick {
        fun cancel()
        fun modify(newRateMillis: Long)
    }

    /**
     * Registering the same callback twice at one rate adds it twice, so it runs twice per tick.
     * Each cancel removes one copy.
     */
    fun registerForTick(rateMillis: Long, callback: suspend (timestamp: Long) -> Unit): Tick {
        synchronized(this) {
            callbackMap.getOrPut(rateMillis) { CopyOnWriteArrayList() }.add(callback)
            checkTickerJobs()
        }
        return RegisteredTick(rateMillis, this, callback)
    }

    /**
     * Starts a ticker for each rate that has callbacks and none yet, and stops the tickers of
     * rates left without callbacks.
     */
    internal fun checkTickerJobs() {
        synchronized(this) {
            // Empty lists are dropped first, so the containsKey check below treats a rate left
            // with no callbacks as gone.
            callbackMap.entries.removeIf { it.value.isEmpty() }

            tickerJobs.entries.removeIf { (rate, job) ->
                (!callbackMap.containsKey(rate)).also { if (it) job.cancel() }
            }

            // computeIfAbsent leaves running tickers untouched, so rates that are already ticking
            // are never restarted.
            callbackMap.keys.forEach { rate ->
                tickerJobs.computeIfAbsent(rate) { startTicker(rate) }
            }
        }
    }

    /**
     * The first tick comes one full period after start. Callback time adds to the period: at 1000
     * ms with callbacks taking 200 ms, ticks land about every 1200 ms.
     */
    private fun startTicker(rateMillis: Long): Job = coroutineScope.launch {
        while (isActive) {
            delay(rateMillis)
            val timestamp = System.currentTimeMillis()
            // The list is looked up on each tick, so callbacks added or removed in between are
            // seen. Copy-on-write iteration needs no lock.
            callbackMap[rateMillis]?.forEach { callback ->
                try {
                    callback(timestamp)
                } catch (e: Exception) {
                    // One failing callback must not stop the others at this rate.
                    logger.warn("tick callback failed at rate {}ms", rateMillis, e)
                }
            }
        }
    }
}
