package com.garvozo.ignition.drivers.iec61850

import org.slf4j.Logger

/** Logs a native library trace message of the high-volume (CDebugHV, DebugHV) and other levels at trace level. */
class TraceLogWriter(private val logger: Logger) : (String) -> Unit {

    /**
     * Written only when the logger has trace level enabled.
     */
    override fun invoke(message: String) {
        logger.trace(message)
    }
}
