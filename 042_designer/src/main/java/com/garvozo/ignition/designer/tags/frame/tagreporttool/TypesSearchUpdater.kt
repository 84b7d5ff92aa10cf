/*
 * Collects types filters and copies each one into the view model's search state.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.common.tags.query.TagQuery
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.TypesFilter

import kotlinx.coroutines.flow.FlowCollector

class TypesSearchUpdater(
    private val panel: SearchFiltersPanel,
) : FlowCollector<TypesFilter> {

    override suspend fun emit(value: TypesFilter) {
        panel.apply {
            vm.modifySearch {
                // Selecting a UDT type for the first time also turns on UDT definitions in the query
                if (types.containsUdtType.not() && value.containsUdtType) {
                    // Builds from the current options so every other option setting is kept and
                    // only the UDT-definition flag changes.
                    val options = TagQuery.Options.builder(this.options)
                        .includeUdtDefinitions(true)
                        .build()
                    copy(
                        options = options,
                        types = value,
                    )
                } else {
                    // Otherwise the options stay as they were, so removing UDT types never clears
                    // the flag, and adding more UDT types after the first leaves it unchanged.
                    copy(
                        types = value,
                    )
                }
            }
        }
    }
}
