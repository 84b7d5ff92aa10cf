package com.garvozo.ignition.designer.tags.frame.tagreporttool

import kotlinx.coroutines.flow.FlowCollector

class ItemGroupCollector(
    private val downstream: FlowCollector<CheckBoxComboBox.ItemGroup>,
) : FlowCollector<TagReportModel> {
    /**
     * Each model emits exactly one item group built from its types.
     */
    override suspend fun emit(value: TagReportModel) {
        value.types.toItemGroup().also { group ->
            downstream.emit(group)
        }
    }
}
