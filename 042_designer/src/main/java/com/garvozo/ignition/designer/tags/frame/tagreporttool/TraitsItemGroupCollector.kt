/*
 * Takes each incoming tag report model, converts its traits into a checkbox combo item group using
 * panel-generated icons, and emits that group downstream.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.TraitsFilter
import kotlinx.coroutines.flow.FlowCollector

class TraitsItemGroupCollector(
    private val collector: FlowCollector<CheckBoxComboBox.ItemGroup<TraitsFilter>>,
    private val panel: SearchFiltersPanel
) : FlowCollector<TagReportModel> {
    override suspend fun emit(value: TagReportModel) {
        val group = value.traits.toItemGroup(TraitsIconFunction(panel))
        collector.emit(group)
    }
}
