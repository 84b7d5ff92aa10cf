/*
 * Deferred error-log action reporting that the named tag group could not be decoded; it accepts
 * any Exception as the cause.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.util.LoggerEx

private class DecodeTagGroupFailedMessage(
    private val name: String,
    private val e: Exception
) : (LoggerEx) -> Unit {
    override fun invoke(logMdc: LoggerEx) {
        logMdc.error("Unable to decode Tag Group: $name", e)
    }
}
