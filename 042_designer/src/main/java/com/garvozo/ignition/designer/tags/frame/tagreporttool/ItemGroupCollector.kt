/*
 * Sits between a flow of report models and a downstream collector, turning each model's types into
 * an item group and emitting it.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.TypesFilter
import kotlinx.coroutines.flow.FlowCollector

class ItemGroupCollector(
    private val downstream: FlowCollector<CheckBoxComboBox.ItemGroup<TypesFilter>>,
) : FlowCollector<TagReportModel> {
    override suspend fun emit(value: TagReportModel) {
        value.types.toItemGroup().also { group ->
            downstream.emit(group)
        }
    }
}
