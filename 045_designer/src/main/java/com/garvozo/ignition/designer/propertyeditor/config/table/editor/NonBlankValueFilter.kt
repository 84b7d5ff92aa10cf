/*
 * Predicate keeping only values whose string form is not blank.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

internal object NonBlankValueFilter : (Any) -> Boolean {
    override fun invoke(it: Any): Boolean {
        return it.toString().isNotBlank()
    }
}
