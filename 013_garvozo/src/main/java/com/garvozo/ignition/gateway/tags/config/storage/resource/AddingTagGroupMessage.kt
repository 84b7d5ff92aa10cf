/*
 * Deferred debug-log action that, once invoked with a logger, reports that the named tag group is
 * being added.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.util.LoggerEx

private class AddingTagGroupMessage(private val name: String) : (LoggerEx) -> Unit {
    override fun invoke(logMdc: LoggerEx) {
        logMdc.debug("Adding new Tag Group: $name")
    }
}
