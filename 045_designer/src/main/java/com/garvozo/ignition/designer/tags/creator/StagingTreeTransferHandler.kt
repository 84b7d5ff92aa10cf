/*
 * Handles drag and drop for the staging tag tree. Dragging staging nodes packs their tag paths
 * into a move transferable, while a drop hands OPC or import browse nodes to the importer
 * callback, or staged tag paths to the move callback, with the drop target as parent. Both
 * callbacks run inside runBlocking, so the drop call waits until they finish.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.tree.AutoscrollingJTree
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItemTransferable
import com.garvozo.ignition.designer.tags.frame.actions.TagFrameTransferHandler
import com.garvozo.ignition.designer.tags.import_.ImportBrowseStrategy.ImportItemTransferable
import com.garvozo.ignition.designer.tags.tree.RootStagingNode
import com.garvozo.ignition.designer.tags.tree.StagingTree
import com.garvozo.ignition.designer.tags.tree.node.staging.StagingNode
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import javax.swing.tree.TreePath
import kotlinx.coroutines.runBlocking

class StagingTreeTransferHandler(
        tree: StagingTree,
        context: DesignerContext,
        val importer: suspend (Import) -> Unit,
        val move: suspend (Move) -> Unit,
) : TagFrameTransferHandler(context) {

    /**
     * getTransferData returns the path list whatever flavor is requested.
     */
    class MoveTransferable(val paths: List<TagPath>) : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> {
            return arrayOf(STAGING_MOVE_DATAFLAVOR)
        }
        override fun isDataFlavorSupported(dataFlavor: DataFlavor?): Boolean {
            return dataFlavor == STAGING_MOVE_DATAFLAVOR
        }
        override fun getTransferData(dataFlavor: DataFlavor?): Any {
            return paths
        }
    }
    override fun createTransferableForDrag(paths: Array<out TreePath>?): Transferable {

        // Selected nodes that are not StagingNode are skipped, and a null selection gives an empty
        // move.
        val imports = paths?.mapNotNull { it.lastPathComponent as? StagingNode } ?: emptyList()
        return MoveTransferable(imports.map { it.tagPath })
    }

    init {
        setTree(tree)
    }

    override fun executeDrop(tree: AutoscrollingJTree?, transferable: Transferable?, parentPath: TreePath?, action: Int): Boolean {

        clearHighlight()

        // Drops outside any node go to the staging root
        val lastComponent = parentPath?.lastPathComponent
        val parentNode = if (lastComponent is BrowseTreeNode) lastComponent else tree?.model?.root as RootStagingNode

        // Meta nodes never accept drops.
        if (parentNode.isMetaNode()) return false

        // A null transferable passes this check, but its flavor list is then empty, so nothing is
        // imported or moved.
        if (transferable != null &&
                !transferable.isDataFlavorSupported(OPCItemTransferable.OPC_TREENODE_DATAFLAVOR) &&
                !transferable.isDataFlavorSupported(ImportItemTransferable.IMPORT_TREENODE_DATAFLAVOR) &&
                !transferable.isDataFlavorSupported(STAGING_MOVE_DATAFLAVOR)
        ) {
            return false
        }

        val flavors = transferable?.transferDataFlavors ?: emptyArray()

        // Because these are lazy, isImportPath is only computed when isOpcItem is false.
        val isOpcItem by lazy { flavors.contains(OPCItemTransferable.OPC_TREENODE_DATAFLAVOR) }
        val isImportPath by lazy { flavors.contains(ImportItemTransferable.IMPORT_TREENODE_DATAFLAVOR) }

        if (isOpcItem || isImportPath) {
            // When both browse flavors are offered, the OPC data wins.
            val browseNode = if (isOpcItem) {
                transferable?.getTransferData(OPCItemTransferable.OPC_TREENODE_DATAFLAVOR)
            } else {
                transferable?.getTransferData(ImportItemTransferable.IMPORT_TREENODE_DATAFLAVOR)
            }

            // Data that is not a list becomes empty, so the drop falls through to the move check
            // below.
            val browseNodes = (browseNode as? List<BrowseTreeNode>) ?: emptyList()
            if (browseNodes.isNotEmpty()) {
                // runBlocking makes the drop wait for the import to finish before it reports
                // success.
                runBlocking {
                    importer(Import(browseNodes, parentNode))
                }
                return true
            }
        }

        if (flavors.contains(STAGING_MOVE_DATAFLAVOR)) {
            val movePaths = (transferable?.getTransferData(STAGING_MOVE_DATAFLAVOR) as? List<TagPath>) ?: emptyList()
            if (movePaths.isNotEmpty()) {
                runBlocking {
                    move(Move(movePaths, parentNode))
                }
                return true
            }
        }

        // A drop that carried no usable paths still reports true.
        return true
    }

    /**
     * Accepts the same three flavors that executeDrop handles, and rejects a null list.
     */
    override fun isAcceptableDropFlavor(flavors: List<DataFlavor>?): Boolean {
        return if (flavors == null) false else
            flavors.contains(OPCItemTransferable.OPC_TREENODE_DATAFLAVOR)
                    || flavors.contains(ImportItemTransferable.IMPORT_TREENODE_DATAFLAVOR)
                    || flavors.contains(STAGING_MOVE_DATAFLAVOR)
    }

    /**
     * Needs create rights on the staging root's provider and a parent whose tag type is known and
     * not complex. For example, a target whose tagType is null gives isComplex null, so the result
     * is false.
     */
    override fun canCreate(target: TreePath?): Boolean {
        val stagingRoot = tree.model.root as? RootStagingNode
        val parentNode = target?.lastPathComponent as? StagingNode ?: stagingRoot
        val isComplex = parentNode?.tagType?.isComplexTag()

        return stagingRoot?.providerProps?.editRights?.canCreate() == true && isComplex == false
    }

    companion object {
        /**
         * The declared representation class is TagPath, but the transferred data is a List of
         * TagPath.
         */
        val STAGING_MOVE_DATAFLAVOR = DataFlavor(TagPath::class.java, "Source TagPaths for Move")
    }
}
