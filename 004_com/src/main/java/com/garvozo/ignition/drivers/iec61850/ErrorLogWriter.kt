package com.garvozo.ignition.drivers.iec61850

import org.slf4j.Logger

/** Logs a native library trace message of the Error and Exception levels at error level. */
class ErrorLogWriter(private val logger: Logger) : (String) -> Unit {

    /**
     * Only the message is logged; no throwable is attached, so no stack trace appears.
     */
    override fun invoke(message: String) {
        logger.error(message)
    }
}
