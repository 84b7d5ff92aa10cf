/*
 * Exposes a cold flow that maps each upstream selection to its current node's browse info by
 * collecting through a BrowseInfoCollector.
 */
package com.garvozo.ignition.designer.tags.udthierarchy

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedInfoFlow(
    private val upstream: Flow<UdtHierarchyDialogVM.UdtSelection>
) : Flow<NodeBrowseInfo?> {
    override suspend fun collect(collector: FlowCollector<NodeBrowseInfo?>) {
        upstream.collect(BrowseInfoCollector(collector))
    }
}
