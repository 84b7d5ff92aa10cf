/*
 * Supplies, on demand, a comparator that orders any values by their string forms through
 * Comparators.alphaNumeric.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.common.util.Comparators

internal object CaseInsensitiveComparatorFactory : () -> Comparator<Any> {
    override fun invoke(): Comparator<Any> {
        return Comparators.alphaNumeric<Any>({ it.toString() }, false)
    }
}
