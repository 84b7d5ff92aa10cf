/*
 * Forwards the browse info of each received selection's current node to the wrapped collector, one
 * value per selection.
 */
package com.garvozo.ignition.designer.tags.udthierarchy

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.designer.tags.udthierarchy.node.UdtTreeNode
import kotlinx.coroutines.flow.FlowCollector

class BrowseInfoCollector(
    private val collector: FlowCollector<NodeBrowseInfo?>
) : FlowCollector<UdtHierarchyDialogVM.UdtSelection> {
    override suspend fun emit(value: UdtHierarchyDialogVM.UdtSelection) {
        // A current node that is not a UdtTreeNode is sent on as null, not skipped.
        collector.emit((value.current as? UdtTreeNode)?.info)
    }
}
