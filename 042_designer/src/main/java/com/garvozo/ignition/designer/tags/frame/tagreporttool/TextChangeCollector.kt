/*
 * Each emitted text replaces tagPath in the view model's search via modifySearch, and copy keeps
 * the other fields.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import kotlinx.coroutines.flow.FlowCollector

class TextChangeCollector(private val panel: SearchFiltersPanel) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        panel.vm.modifySearch { copy(tagPath = value) }
    }

}
