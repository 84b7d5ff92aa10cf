/*
 * Deferred error-log action: when handed a logger, it reports that adding the named tag group
 * failed and attaches the push exception.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.resourcecollection.PushException
import com.garvozo.ignition.common.util.LoggerEx

private class AddTagGroupFailedMessage(
    private val name: String,
    private val e: PushException
) : (LoggerEx) -> Unit {
    override fun invoke(logMdc: LoggerEx) {
        // The exception is passed as a separate argument, so the logger can record its stack trace
        // alongside the message.
        logMdc.error("Unable to add Tag Group: $name", e)
    }
}
