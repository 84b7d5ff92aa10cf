/*
 * Handles drops of OPC browser nodes onto a staging tree and decides where new tags may be
 * created. executeDrop picks the target node, rejects meta nodes and foreign data flavors, and
 * passes the dropped strings to the dialog's importNodes. canCreate gates creation on the root's
 * provider edit rights and the target's tag type.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.tree.AutoscrollingJTree
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItemTransferable
import com.garvozo.ignition.designer.tags.frame.actions.TagFrameTransferHandler
import com.garvozo.ignition.designer.tags.tree.AbstractStagingNode
import com.garvozo.ignition.designer.tags.tree.RootStagingNode
import com.garvozo.ignition.designer.tags.tree.StagingTree
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import javax.swing.tree.TreePath

class StagingTreeTransferHandler(tree: StagingTree, val dialog: TagCreatorDialog) :
    TagFrameTransferHandler(dialog.frame.context as DesignerContext) {

    init {
        setTree(tree)
    }

    override fun executeDrop(
        tree: AutoscrollingJTree?,
        transferable: Transferable?,
        parentPath: TreePath?,
        action: Int
    ): Boolean {
        clearHighlight()
        // A missing path, or one whose last component is not a BrowseTreeNode, drops onto the
        // root; that cast is unchecked, so a root that is not a RootStagingNode throws here.
        val dropNode = parentPath?.lastPathComponent as? BrowseTreeNode
            ?: (tree?.model?.root as RootStagingNode)
        // A null transferable passes this check and ends in a successful drop with nothing
        // imported.
        if (dropNode.isMetaNode
            || transferable != null
            && !transferable.isDataFlavorSupported(OPCItemTransferable.OPC_TREENODE_DATAFLAVOR)
        ) {
            return false
        }

        val nodes = transferable?.getTransferData(OPCItemTransferable.OPC_TREENODE_DATAFLAVOR) as? List<String>

        // Success is reported even when the data is empty or not a list; importNodes runs only for
        // a non-empty list.
        return nodes?.let {
            if (it.isNotEmpty()) {
                dialog.importNodes(it, dropNode)
                true
            } else {
                true
            }
        } ?: true
    }


    override fun isAcceptableDropFlavor(flavors: List<DataFlavor>?): Boolean =
        flavors != null && flavors.contains(OPCItemTransferable.OPC_TREENODE_DATAFLAVOR)

    /**
     * Allows creation only when the provider permits it and the target is not a complex tag.
     */
    override fun canCreate(target: TreePath?): Boolean {
        val model = tree.model
        val root = model.root as? RootStagingNode
        val node = target?.let {
            it.lastPathComponent as? AbstractStagingNode
        } ?: root
        // A null node or tag type gives null here, which fails the isComplex == false test below.
        val isComplex: Boolean? = node?.tagType?.isComplexTag
        // Elvis binds tighter than &&, so a missing root or missing rights count as false before
        // the complex check.
        return root?.providerProps?.editRights?.canCreate() ?: false && isComplex == false
    }
}
