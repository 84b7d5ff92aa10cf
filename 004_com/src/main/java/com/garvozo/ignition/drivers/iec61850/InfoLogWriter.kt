package com.garvozo.ignition.drivers.iec61850

import org.slf4j.Logger

/** Logs a native library trace message of the Information levels at info level. */
class InfoLogWriter(private val logger: Logger) : (String) -> Unit {

    /**
     * Written as is; the level tag is added by the caller.
     */
    override fun invoke(message: String) {
        logger.info(message)
    }
}
