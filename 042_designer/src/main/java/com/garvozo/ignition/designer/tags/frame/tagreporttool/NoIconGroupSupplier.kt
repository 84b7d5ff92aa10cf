/*
 * Supplies a null icon group on every call, for callers that need a supplier but show no icon.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.tags.attribute.TagAttributeManager
import java.util.function.Supplier

internal object NoIconGroupSupplier : Supplier<TagAttributeManager.IconGroup?> {
    override fun get(): TagAttributeManager.IconGroup? = null
}
