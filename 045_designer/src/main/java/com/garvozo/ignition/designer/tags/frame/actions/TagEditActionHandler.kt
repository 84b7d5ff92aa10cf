/*
 * Drives copy, cut, paste and delete for the tag tree of whichever TreeTablePanel is current.
 * Setting currentPanel moves the tree-selection listener and the transfer handler's tree to the
 * new panel, so it must be set before any selection event or edit action reads it. Each selection
 * change recomputes the selected nodes, the selected UDT type paths and the copy/delete flags from
 * the transfer handler's source actions. It then notifies the tag-selection listeners and fires a
 * change event. Clipboard actions go through TagFrameTransferHandler; delete asks for
 * confirmation, then runs a DeleteTask on the paths squashNodes returns.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager
import com.garvozo.ignition.client.util.gui.tree.AutoscrollingJTree
import com.garvozo.ignition.common.BundleUtil.i18n
import com.garvozo.ignition.common.PathTree
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.util.Futures
import com.garvozo.ignition.designer.model.AbstractEditActionHandler
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.sqltags.dialog.OnTagSelectedListener
import com.garvozo.ignition.designer.tags.frame.TreeTablePanel
import com.garvozo.ignition.designer.tags.tree.node.TagTreeNode

import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.Transferable

import javax.swing.JComponent
import javax.swing.TransferHandler
import javax.swing.event.TreeSelectionEvent

class TagEditActionHandler(val context: DesignerContext) : AbstractEditActionHandler(), ActionHandlerTreeSelectionListener {

    val tagSelectedListeners: MutableList<OnTagSelectedListener> = mutableListOf()

    /**
     * Each selected node is replaced by its enclosing UDT instance if it has one, and meta nodes
     * are left out; the list is cleared and refilled on every selection change.
     */
    var nodes: MutableList<BrowseTreeNode> = mutableListOf()
    var udtsSelected: MutableList<TagPath> = mutableListOf()
    var canCopy = false
    var canDelete = false
    var udtInstanceMembersSelected = false

    private val transferHandler = TagFrameTransferHandler(context)

    private var _currentPanel: TreeTablePanel? = null
    /**
     * Reading this before the first assignment throws, because the getter force-unwraps the
     * backing field.
     */
    var currentPanel: TreeTablePanel
        get() = _currentPanel!!
        set(newPanel) {
            // Detaching from the old tree keeps the previous panel's selection events from
            // rebuilding this handler's state.
            _currentPanel?.tree?.removeTreeSelectionListener(this)
            _currentPanel = newPanel
            newPanel.tree.addTreeSelectionListener(this)
            transferHandler.setTree(newPanel.tree as AutoscrollingJTree)
        }

    override fun valueChanged(e: TreeSelectionEvent?) {
        selectionChanged(true)
    }

    /**
     * allowScroll is true for tree selection events and false for selectionReset, so a reset
     * recomputes state without scrolling the panel.
     */
    private fun selectionChanged(allowScroll: Boolean) {
        nodes.clear()
        udtsSelected.clear()
        udtInstanceMembersSelected = false
        currentPanel.tree.selectionPaths?.let { paths ->
            if (paths.isNotEmpty()) {
                val actions = transferHandler.getSourceActions(paths)
                // Bit tests on the source-action mask: COPY_OR_MOVE (3) sets both flags, while
                // COPY (1) alone leaves canDelete false.
                canCopy = actions and TransferHandler.COPY == TransferHandler.COPY
                canDelete = actions and TransferHandler.MOVE == TransferHandler.MOVE
                paths.forEach { tp ->
                    val sn = tp.lastPathComponent as BrowseTreeNode
                    val n = getBaseNode(sn)
                    // A node differs from its base node only when it lies inside a UDT instance,
                    // and that later adds an extra delete confirmation.
                    udtInstanceMembersSelected = udtInstanceMembersSelected || sn !== n
                    if (n.tagType == TagObjectType.UdtType) udtsSelected.add(n.tagPath)
                    if (!n.isMetaNode) nodes.add(n)
                }
                if (allowScroll) currentPanel.scrollToSelection()
            } else {
                canDelete = false
                canCopy = canDelete
            }
        } ?: let {
            canDelete = false
            canCopy = canDelete
        }

        tagSelectedListeners.forEach {
            it.tagSelectionChanged(nodes)
        }
        fireChangeEvent()
    }

    override fun selectionReset() {
        selectionChanged(false)
    }

    // Returns the nearest enclosing UDT instance of the node, or the node itself if there is none
    private fun getBaseNode(node: BrowseTreeNode): BrowseTreeNode {
        var n: BrowseTreeNode? = node
        var topudt: TagTreeNode? = null
        // The walk up the parents stops at a null node, a null tag path or a path of length zero,
        // and the node itself is returned if no UdtInstance was met first.
        while (n != null && n.tagPath != null && n.tagPath.pathLength > 0) {
            if (n.info.objectType == TagObjectType.UdtInstance) {
                topudt = n as TagTreeNode
                break
            }
            n = n.parent
        }
        return topudt ?: node
    }

    override fun canCopy(): Boolean {
        return canCopy
    }

    override fun doCopy(): Transferable? {
        val tree = currentPanel.tree as JComponent
        return transferHandler.createTransferable(tree, TransferHandler.COPY)
    }

    override fun canPaste(clipboard: Clipboard?): Boolean {
        // A null clipboard throws here; otherwise the result depends on whether the transfer
        // handler accepts any of the offered flavors.
        val available = clipboard!!.availableDataFlavors

        return transferHandler.isAcceptableDropFlavor(listOf(*available))
    }

    override fun doPaste(clipboardContents: Transferable?) {
        if (clipboardContents != null) {
            val tree = currentPanel.tree as JComponent
            transferHandler.importData(tree, clipboardContents)
        }
    }

    override fun doCut(): Transferable {
        val tree = currentPanel.tree as JComponent
        return transferHandler.createTransferable(tree, TransferHandler.MOVE)
    }

    override fun canDelete(): Boolean {
        return canDelete
    }

    override fun doDelete() {
        if (validateDelete()) {
            val task = DeleteTask(context, squashNodes(nodes))
            ClientProgressManager.getInstance().runTask(task)
        }
    }

    private fun validateDelete(): Boolean {
        if (nodes.isEmpty()) {
            return false
        }

        // Records whether a UDT-specific prompt was already shown, so that a single-node delete is
        // not confirmed twice.
        var askedSomething = false
        if (udtInstanceMembersSelected) {
            askedSomething = true
            if (!confirm { i18n("Designer.Messages.ConfirmTagDelete.UDT.InstanceSelected") }) {
                return false
            }
        }

        if (udtsSelected.isNotEmpty()) {
            // Builds one read path per selected UDT type, then blocks on the async read; if
            // Futures.getSafe gives null, the dependant check is skipped and only the general
            // prompt follows.
            val propReadPath = udtsSelected.asSequence()
                .map(DependantCountPathMapper)
                .toList()
            val read = context.tagManager.readAsync(propReadPath)
            val reads = Futures.getSafe(read)

            reads?.let { qvs ->
                val present = qvs.asSequence()
                    .filter(GoodQualityFilter)
                    .any { TypeUtilities.toInteger(it.value) > 0 }
                if (present) {
                    askedSomething = true
                    if (!confirm { i18n("Designer.Messages.ConfirmTagDelete.UDT.HasDependants") }) {
                        return false
                    }
                }
            }
        }


        // With several nodes, the count prompt still shows after a UDT prompt; for example, three
        // nodes give the Many message with 3.
        return if (askedSomething && nodes.size == 1) {
            // If the datatype message already asked it, don't ask again.
            true
        } else {
            confirm {
                if (nodes.size > 1) {
                    i18n("Designer.Messages.ConfirmTagDelete.Many", nodes.size)
                } else {
                    i18n("Designer.Messages.ConfirmTagDelete.One")
                }
            }
        }
    }

    /**
     * key is a lambda, so the message text is built only when the dialog is shown; any answer
     * other than an explicit true counts as cancel.
     */
    private fun confirm(key: () -> String): Boolean =
        ErrorUtil.showConfirm(
            currentPanel.parent,
            key(),
            i18n("Designer.Messages.ConfirmTagDelete.Title")
        ) == true

    /**
     * Leaf nodes are put in the PathTree first. Container nodes follow in sorted path order, and
     * each one is removed and then put again. The result keeps only the nodes
     * TopmostDeletedNodeFilter accepts against that tree, mapped to their tag paths.
     */
    private fun squashNodes(nodes: List<BrowseTreeNode>): List<TagPath> {

        val delTree = PathTree<TagPath, BrowseTreeNode>()
        nodes
            .asSequence()
            .filter(NonContainerNodeFilter)
            .forEach { n ->
                delTree.put(n.tagPath, n)
            }

        nodes
            .asSequence()
            .filter(ContainerNodeFilter)
            .sortedBy { it.tagPath }
            .forEach { n ->
                delTree.remove(n.tagPath)
                delTree.put(n.tagPath, n)
            }

        return nodes
            .asSequence()
            .filter(TopmostDeletedNodeFilter(delTree))
            .map(NodeTagPathMapper)
            .toList()
    }
}
