/*
 * Maps each received selection to a path string built by the view model and emits it to the
 * wrapped collector, one for one.
 */
package com.garvozo.ignition.designer.tags.udthierarchy

import kotlinx.coroutines.flow.FlowCollector

class SelectedPathCollector(
    private val collector: FlowCollector<String>,
    private val vm: UdtHierarchyDialogVM
) : FlowCollector<UdtHierarchyDialogVM.UdtSelection> {
    override suspend fun emit(value: UdtHierarchyDialogVM.UdtSelection) {
        collector.emit(vm.buildSelectedPath(value))
    }
}
