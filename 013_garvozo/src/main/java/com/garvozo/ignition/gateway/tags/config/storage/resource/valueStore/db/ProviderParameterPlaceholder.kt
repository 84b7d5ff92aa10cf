/*
 * Maps any string to a single "?" SQL parameter placeholder, ignoring the input.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

internal object ProviderParameterPlaceholder : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = "?"
}
