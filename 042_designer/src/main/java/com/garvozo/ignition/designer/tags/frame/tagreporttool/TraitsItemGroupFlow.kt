/*
 * Maps a flow of report models to a flow of trait item groups. Collecting it collects the upstream
 * through a TraitsItemGroupCollector, so nothing runs until then and each model yields one group.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.TraitsFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TraitsItemGroupFlow(
    private val upstream: Flow<TagReportModel>,
    private val panel: SearchFiltersPanel
) : Flow<CheckBoxComboBox.ItemGroup<TraitsFilter>> {
    override suspend fun collect(collector: FlowCollector<CheckBoxComboBox.ItemGroup<TraitsFilter>>) {
        upstream.collect(TraitsItemGroupCollector(collector, panel))
    }
}
