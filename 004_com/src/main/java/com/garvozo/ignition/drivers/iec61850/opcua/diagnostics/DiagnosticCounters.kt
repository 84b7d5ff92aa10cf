/*
 * AtomicLong counters, all starting at zero, that several threads can increment without a lock:
 * read and write outcomes, and report-control enable and disable counts.
 */
package com.garvozo.ignition.drivers.iec61850.opcua.diagnostics

import java.util.concurrent.atomic.AtomicLong

class DiagnosticCounters {
    // Communication metrics
    val readSuccess = AtomicLong(0L)
    val readFailure = AtomicLong(0L)
    val writeSuccess = AtomicLong(0L)
    val writeFailure = AtomicLong(0L)

    // Report Control metrics
    val reportControlEnabled = AtomicLong(0L)
    val reportControlDisabled = AtomicLong(0L)
}
