/*
 * Hands each emitted staged node to the dialog's edit call, in emission order.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.designer.tags.tree.node.staging.StagedNode

import kotlinx.coroutines.flow.FlowCollector

class StagedNodeEditCollector(private val dialog: TagCreatorDialog) : FlowCollector<StagedNode> {
    override suspend fun emit(value: StagedNode) {
        dialog.edit(value)
    }
}
