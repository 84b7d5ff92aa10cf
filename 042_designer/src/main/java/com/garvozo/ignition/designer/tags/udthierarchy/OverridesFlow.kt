/*
 * Exposes a cold flow of override-config Results, one for every NodeBrowseInfo the upstream flow
 * emits.
 */
package com.garvozo.ignition.designer.tags.udthierarchy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo

class OverridesFlow(
    private val upstream: Flow<NodeBrowseInfo?>,
    private val vm: UdtHierarchyDialogVM
) : Flow<Result<UdtOverrideConfigController>> {
    override suspend fun collect(collector: FlowCollector<Result<UdtOverrideConfigController>>) {
        // Nothing runs until collect is called, and each call starts its own collection of
        // upstream through a fresh OverrideConfigCollector.
        upstream.collect(OverrideConfigCollector(collector, vm))
    }
}
