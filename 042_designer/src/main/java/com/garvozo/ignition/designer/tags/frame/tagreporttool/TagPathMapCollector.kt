/*
 * Collector that reduces each TagReportModel to its tagPath and forwards that string downstream.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import kotlinx.coroutines.flow.FlowCollector

class TagPathMapCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<TagReportModel> {
    override suspend fun emit(value: TagReportModel) {
        downstream.emit(value.tagPath)
    }
}
