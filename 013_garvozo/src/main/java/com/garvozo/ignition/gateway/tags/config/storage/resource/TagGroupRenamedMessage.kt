/*
 * Deferred debug-log action that records a tag group rename, logging the old name first and then
 * the new one.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.util.LoggerEx

private class TagGroupRenamedMessage(
    private val oldName: String,
    private val name: String
) : (LoggerEx) -> Unit {
    override fun invoke(logMdc: LoggerEx) {
        logMdc.debug("Tag group name has changed from $oldName -> $name")
    }
}
