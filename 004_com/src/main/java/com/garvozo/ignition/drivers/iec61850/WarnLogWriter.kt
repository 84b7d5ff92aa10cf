package com.garvozo.ignition.drivers.iec61850

import org.slf4j.Logger

/** Logs a native library trace message of the Warn levels at warn level. */
class WarnLogWriter(private val logger: Logger) : (String) -> Unit {

    /**
     * Message is passed through as is, with no throwable attached.
     */
    override fun invoke(message: String) {
        logger.warn(message)
    }
}
