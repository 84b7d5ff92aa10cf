/*
 * Receives each Import event and passes its import tree nodes, with other node types dropped, to
 * the strategy together with the drop node.
 */
package com.garvozo.ignition.designer.tags.import_

import com.garvozo.ignition.designer.tags.creator.Import

import kotlinx.coroutines.flow.FlowCollector

internal class ImportNodesCollector(
    private val strategy: ImportBrowseStrategy,
) : FlowCollector<Import> {

    override suspend fun emit(value: Import) {
        strategy.importNodes(value.nodes.filterIsInstance<ImportFolderTreeNode>(), value.dropNode)
    }
}
