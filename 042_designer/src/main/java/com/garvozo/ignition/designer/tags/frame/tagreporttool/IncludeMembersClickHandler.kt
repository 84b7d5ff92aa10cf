/*
 * Click callback that casts its receiver to SearchFiltersPanel and calls updateOptions; any other
 * receiver throws ClassCastException.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

internal class IncludeMembersClickHandler(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (this.receiver as com.garvozo.ignition.designer.tags.frame.tagreporttool.SearchFiltersPanel).updateOptions()

    }


}
