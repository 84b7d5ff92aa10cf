/*
 * Collects query options and copies the UDT member and definition flags onto the panel's two
 * checkboxes, so the boxes follow the flow.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.common.tags.query.TagQuery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class OptionsCheckBoxUpdater(private val panel: SearchFiltersPanel) : FlowCollector<TagQuery.Options> {

    override suspend fun emit(value: TagQuery.Options) {
        // The checkbox writes run on Dispatchers.Main, and emit suspends until both are set.
        withContext(Dispatchers.Main) {
            panel.includeMembers.isSelected = value.includeUdtMembers
            panel.includeTypesFolder.isSelected = value.includeUdtDefinitions
        }
    }

}
