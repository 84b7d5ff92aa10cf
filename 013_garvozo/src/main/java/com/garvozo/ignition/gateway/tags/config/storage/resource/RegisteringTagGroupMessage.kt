/*
 * Deferred debug-log action that, once invoked with a logger, reports that the named tag group is
 * being registered.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.garvozo.ignition.common.util.LoggerEx

private class RegisteringTagGroupMessage(val name: String) : (LoggerEx) -> Unit {
    override fun invoke(logMdc: LoggerEx) {
        logMdc.debug("Registering Tag Group: $name")
    }
}
