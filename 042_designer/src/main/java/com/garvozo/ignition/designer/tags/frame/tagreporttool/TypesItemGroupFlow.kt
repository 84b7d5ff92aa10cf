/*
 * Turns a flow of report models into a flow of type-filter item groups by collecting the upstream
 * through an ItemGroupCollector whenever this flow is collected.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.TypesFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TypesItemGroupFlow(
    private val upstream: Flow<TagReportModel>,
) : Flow<CheckBoxComboBox.ItemGroup<TypesFilter>> {
    override suspend fun collect(collector: FlowCollector<CheckBoxComboBox.ItemGroup<TypesFilter>>) {
        upstream.collect(ItemGroupCollector(collector))
    }
}
