/*
 * Deferred error-log action: when handed a logger, it reports that deleting the named tag group
 * failed and attaches the push exception.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.resourcecollection.PushException
import com.garvozo.ignition.common.util.LoggerEx

private class DeleteTagGroupFailedMessage(
    private val name: String,
    private val e: PushException
) : (LoggerEx) -> Unit {
    override fun invoke(logMdc: LoggerEx) {
        logMdc.error("Unable to delete Tag Group: $name", e)
    }
}
