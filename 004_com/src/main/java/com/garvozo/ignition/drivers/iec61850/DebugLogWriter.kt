package com.garvozo.ignition.drivers.iec61850

import org.slf4j.Logger

/** Logs a native library trace message of the Debug and CDebug levels at debug level. */
class DebugLogWriter(private val logger: Logger) : (String) -> Unit {

    /**
     * Logged as is; slf4j drops it unless debug logging is enabled.
     */
    override fun invoke(message: String) {
        logger.debug(message)
    }
}
