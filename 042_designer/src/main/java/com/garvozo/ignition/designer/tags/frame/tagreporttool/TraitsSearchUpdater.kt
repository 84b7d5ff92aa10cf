/*
 * Collects traits filters and writes each into the view model's search by copying it with the new
 * traits, keeping the other fields.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.TraitsFilter

import kotlinx.coroutines.flow.FlowCollector

class TraitsSearchUpdater(
    private val panel: SearchFiltersPanel,
) : FlowCollector<TraitsFilter> {

    override suspend fun emit(value: TraitsFilter) {
        panel.apply {
            vm.modifySearch { copy(traits = value) }
        }
    }
}
