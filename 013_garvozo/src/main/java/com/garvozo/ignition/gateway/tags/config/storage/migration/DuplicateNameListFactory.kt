/*
 * Ignores its string argument and returns a new empty ArrayList on every call.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

internal object DuplicateNameListFactory : (String) -> List<String> {
    override fun invoke(it: String): List<String> = ArrayList<String>()
}
