package com.garvozo.ignition.drivers.iec61850.opcua.diagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DiagnosticsAddressSpace {
    /**
     * Unlimited capacity means send never suspends for lack of room, so senders are not slowed by
     * counting; events queue until the consumer drains them.
     */
    private val _diagnosticsChannel = Channel<DiagnosticsEvent>(Channel.UNLIMITED)

    inner class DiagnosticsEventManager {
        val counters = DiagnosticCounters()
        // Set only by startup; calling shutdown before startup throws
        // UninitializedPropertyAccessException.
        lateinit var job: Job

        fun startup() {
            // Count each diagnostics event until the channel is closed or the job is cancelled.
            job = CoroutineScope(Dispatchers.IO).launch {
                for (event in _diagnosticsChannel) {
                    when (event) {
                        DiagnosticsEvent.ReadSuccess ->
                            counters.readSuccess.incrementAndGet()
                        DiagnosticsEvent.ReadFailure ->
                            counters.readFailure.incrementAndGet()
                        DiagnosticsEvent.WriteSuccess ->
                            counters.writeSuccess.incrementAndGet()
                        DiagnosticsEvent.WriteFailure ->
                            counters.writeFailure.incrementAndGet()
                        DiagnosticsEvent.ReportControlEnabled ->
                            counters.reportControlEnabled.incrementAndGet()
                        DiagnosticsEvent.ReportControlDisabled ->
                            counters.reportControlDisabled.incrementAndGet()
                    }
                }
            }
        }

        fun shutdown() {
            // Blocks the calling thread until the counting coroutine has stopped; events still
            // queued in the channel at that point are not counted.
            runBlocking {
                job.cancelAndJoin()
            }
        }
    }
}
