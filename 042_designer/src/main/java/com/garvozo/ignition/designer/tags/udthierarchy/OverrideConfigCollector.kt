/*
 * Turns each received NodeBrowseInfo, null included, into an override-config Result built by the
 * view model and passes it downstream.
 */
package com.garvozo.ignition.designer.tags.udthierarchy

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import kotlinx.coroutines.flow.FlowCollector

class OverrideConfigCollector(
    private val collector: FlowCollector<Result<UdtOverrideConfigController>>,
    private val vm: UdtHierarchyDialogVM
) : FlowCollector<NodeBrowseInfo?> {
    override suspend fun emit(value: NodeBrowseInfo?) {
        // This suspends until the downstream collector accepts the value, so results stay in
        // upstream order.
        collector.emit(vm.buildOverriddenProperties(value))
    }
}
