/*
 * Exposes a TagQuery flow as a flow of its options; each collect call collects the source again
 * through OptionsMapCollector.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.common.tags.query.TagQuery

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QueryOptionsFlow(private val flow: Flow<TagQuery>) : Flow<TagQuery.Options> {
    override suspend fun collect(collector: FlowCollector<TagQuery.Options>) {
        flow.collect(OptionsMapCollector(collector))
    }
}
