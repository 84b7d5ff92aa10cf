/*
 * Each collection of this flow collects the source report flow again, wrapping the given collector
 * in TagPathMapCollector.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchTagPathFlow(
    private val source: Flow<TagReportModel>,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(TagPathMapCollector(collector))
    }
}
