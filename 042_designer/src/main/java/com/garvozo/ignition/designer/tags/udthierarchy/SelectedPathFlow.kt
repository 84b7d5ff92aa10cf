/*
 * Exposes a cold flow that yields one path string per upstream selection, collecting upstream
 * through a new SelectedPathCollector on each collect.
 */
package com.garvozo.ignition.designer.tags.udthierarchy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedPathFlow(
    private val upstream: Flow<UdtHierarchyDialogVM.UdtSelection>,
    private val vm: UdtHierarchyDialogVM
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SelectedPathCollector(collector, vm))
    }
}
