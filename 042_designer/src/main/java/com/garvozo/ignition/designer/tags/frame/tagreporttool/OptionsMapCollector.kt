/*
 * Collector that keeps only the options of each TagQuery and hands them downstream, suspending
 * until downstream returns.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.common.tags.query.TagQuery

import kotlinx.coroutines.flow.FlowCollector

class OptionsMapCollector(private val downstream: FlowCollector<TagQuery.Options>) : FlowCollector<TagQuery> {
    override suspend fun emit(value: TagQuery) {
        downstream.emit(value.options)
    }
}
