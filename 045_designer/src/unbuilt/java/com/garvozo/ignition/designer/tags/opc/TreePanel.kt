/*
 * Stages new tags for a tag creator dialog in a tree, lists every staged node in a one-column
 * change table, and saves them all when committed. OPC browse nodes come in through importNodes,
 * and the add menu creates single folders or tags; each new node is attached to a staging folder
 * and handed to the dialog. The pendingChanges list is the shared state: the table model reads its
 * rows from it, the header shows its size, and commit saves its configs. recreate must run before
 * showChanges is set or any selection is used, because it creates the lateinit stagingTreePanel.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.opc.BrowseElementTree
import com.garvozo.ignition.common.opc.isFolder
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItemType
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.tags.frame.TagTablePanel
import com.garvozo.ignition.designer.tags.frame.getSelectedPanel
import com.garvozo.ignition.designer.tags.frame.getSelectedProvider
import com.garvozo.ignition.designer.tags.tree.AbstractStagingNode
import com.garvozo.ignition.designer.tags.tree.ClearSelectionMouseListener
import com.garvozo.ignition.designer.tags.tree.DoubleClickEditListener
import com.garvozo.ignition.designer.tags.tree.StagingNode
import com.garvozo.ignition.designer.tags.tree.StagingTreePanel
import com.garvozo.ignition.designer.tags.tree.TagStagingPanel
import com.garvozo.ignition.designer.tags.tree.UdtStagingPanel
import com.garvozo.ignition.designer.tags.tree.treetable.HeaderRenderer
import com.jidesoft.swing.JideMenu
import com.jidesoft.swing.JideSplitButton
import java.awt.Dimension
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.ItemEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JToggleButton
import javax.swing.JToolBar
import javax.swing.JTree
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.border.MatteBorder
import javax.swing.event.CellEditorListener
import javax.swing.event.ChangeEvent
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableModel
import javax.swing.tree.TreePath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import net.miginfocom.swing.MigLayout

/**
 * Lays out the staging area on the left and a vertical toolbar on the right.
 */
internal class TreePanel(val dialog: TagCreatorDialog) : JPanel(MigLayout("ins 0")) {
    val splitPane: JPanel = JPanel(MigLayout("ins 0, fill"))
    lateinit var stagingTreePanel: StagingTreePanel
    /**
     * The initializer stores false directly into the field without running this setter, so
     * construction never touches stagingTreePanel or the later-declared changesPane.
     */
    var showChanges = false
        set(visible) {
            // The split pane is rebuilt from scratch on each change, so the tree pane's
            // constraints differ: "wrap" is needed only when the changes pane sits below it at a
            // fixed 40% height.
            splitPane.removeAll()

            if (visible) {
                splitPane.add(stagingTreePanel.treePane, "push, grow, wrap")
                splitPane.add(changesPane, "h 40%!, growx")
            } else {
                splitPane.add(stagingTreePanel.treePane, "push, grow")
                splitPane.remove(changesPane)
            }

            splitPane.revalidate()
            field = visible
        }

    private val addButton = AddButton()

    /**
     * Ordered list of staged nodes; the change table, the header count and commit all read it
     * directly.
     */
    val pendingChanges: MutableList<StagingNode> = mutableListOf()

    /**
     * The model reports one column of StagingNode values, so the Any renderer (PathRenderer) draws
     * every cell.
     */
    val changeTable: JTable = JTable(ChangeTableModel()).apply {
        tableHeader.setDefaultRenderer(ChangeHeaderRenderer())
        tableHeader.reorderingAllowed = false
        setFocusable(false)
        rowSelectionAllowed = false
        setShowGrid(false)
        setDefaultRenderer(Any::class.java, PathRenderer())
    }

    val changesPane = JScrollPane(
        changeTable,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED,
    )

    /**
     * Edit and remove start disabled; the selection listener installed in recreate enables them.
     */
    val editButton = object : AbstractAction(null, VectorIcons.get("edit")) {
        override fun actionPerformed(e: ActionEvent?) = editSelection()
    }.toButton().apply {
        isEnabled = false
    }
    val removeButton = object : AbstractAction(null, VectorIcons.get("delete")) {
        override fun actionPerformed(e: ActionEvent?) = removeSelection()
    }.toButton().apply {
        isEnabled = false
    }

    /**
     * Deselecting this toggle, as discard does, fires an item event that hides the changes pane
     * through showChanges.
     */
    val changesButton = JToggleButton(VectorIcons.get("view-list-detail")).apply {
        addItemListener { showChanges = it.stateChange == ItemEvent.SELECTED }
    }

    val popup = TagPopup()

    /**
     * Must stay below the button fields, since initLayout adds them and they would still be null
     * if this block ran earlier.
     */
    init {
        initLayout()
    }

    /**
     * Drops imported nodes into whatever is last selected in the dialog's tree, or null when that
     * is not a BrowseTreeNode.
     */
    val nodeImporter: (List<OPCTreeNode>) -> Unit = { nodes ->
        importNodes(nodes, dialog.tree.lastSelectedPathComponent as? BrowseTreeNode)
    }

    private fun initLayout() {
        add(splitPane, "push, grow")

        add(
            JToolBar(JToolBar.VERTICAL).apply {
                isFloatable = false
                add(addButton)
                add(editButton)
                add(removeButton)
                addSeparator()
                add(changesButton)
            },
            "wmax 35, growy, ay 0%",
        )
    }

    /**
     * The target folder is resolved from dropNode, falling back to the tree root. Plain items are
     * staged first, then branches are expanded from the provider's browse tree. For input [BRANCH
     * A, ITEM x, ITEM y], x and y are added, then A and its descendants.
     */
    fun importNodes(nodes: List<OPCTreeNode>, dropNode: BrowseTreeNode?) {
        val folderNode = getFolderNode(dropNode) ?: getRoot(dialog.tree) as AbstractStagingNode

        folderNode.blockLoad()

        // Only BRANCH nodes go to the folder path; every other item type is staged as a single
        // node.
        val (foldersToImport, itemsToImport) = nodes.partition { it.itemType == OPCItemType.BRANCH }
        val namesSoFar = mutableListOf<String>()
        // namesSoFar is shared with the validator and grows after each top-level node is added.
        val validator = TreePanelImportNodesValidatorClosure(folderNode, namesSoFar)
        itemsToImport.forEach {
            val sn = it.toStagingNode(folderNode, validator)
            folderNode.addChildNode(sn)
            dialog.addChange(sn)
            namesSoFar += sn.name
        }

        val source = dialog.frame.getSelectedProvider()
        val elements = ArrayList(foldersToImport.map { it.browseElement })
        // When the threshold check is declined, the transfer is cancelled and the method returns;
        // item nodes added above stay in the folder.
        if (!confirmOpcElementImportThreshold(source, elements)) {
            cancelOpcElementTransfer(source, elements)
            return
        }

        // A null tree leaves the folder imports empty.
        val folderTree = getOpcElementTree(source, elements)

        folderTree?.children?.forEach {
            val sn = it.element.toStagingNode(folderNode, validator)

            folderNode.addChildNode(sn)
            dialog.addChange(sn)
            namesSoFar += sn.name

            // Descendants are added under the new staging node rather than folderNode, and their
            // names are not added to namesSoFar.
            visitBrowseChildren(sn, it.children)
        }

        dialog.updateChanges()
    }

    /**
     * Null or empty child lists stop the recursion. Each folder gets its own validator, and only
     * children that are folders are descended into.
     */
    private fun visitBrowseChildren(folder: StagingNode, children: List<BrowseElementTree.Node>?) {
        children?.takeIf { it.isNotEmpty() }?.let {
            val validator = TreePanelVisitBrowseChildrenValidatorClosure(folder)
            it.forEach {
                val newNode = it.element.toStagingNode(folder, validator)
                folder.addChildNode(newNode)
                dialog.addChange(newNode)
                if (it.isFolder()) {
                    visitBrowseChildren(newNode, it.children)
                }
            }
        }
    }

    /**
     * Nothing is launched when the list is empty. The save runs on the Swing dispatcher so errors
     * can be shown on the UI thread. Name collisions use the Rename policy, and the list is not
     * cleared here.
     */
    fun commit() {
        val configs = pendingChanges.map { it.config }
        if (configs.isNotEmpty()) {
            GlobalScope.launch(Dispatchers.Swing) {
                try {
                    dialog.frame.context.tagManager
                        .saveTagConfigsAsync(configs, CollisionPolicy.Rename, SecurityContext.emptyContext())
                } catch (e: Exception) {
                    ErrorUtil.showError(e)
                }
            }
        }
    }

    private fun updateChangePane() {
        // fireTableDataChanged makes the table re-read its rows from pendingChanges.
        with(changeTable.model as ChangeTableModel) {
            fireTableDataChanged()

            // The header text depends on the count, so it has to be laid out and painted again
            // separately.
            changeTable.tableHeader.run {
                revalidate()
                repaint()
            }
        }
    }

    /**
     * Deselecting the toggle also hides the changes pane; the table itself is not refreshed here.
     */
    fun discard() {
        pendingChanges.clear()
        changesButton.isSelected = false
    }

    /**
     * Builds a tag or UDT staging panel to match the frame's selected panel, then wires selection,
     * drag-and-drop, edit, popup and rename listeners onto its tree.
     */
    fun recreate() {
        splitPane.removeAll()
        val frame = dialog.frame
        val props = frame.getSelectedPanel().tree.tagModel.props
        stagingTreePanel = if (frame.getSelectedPanel() is TagTablePanel) {
            TagStagingPanel(frame.context as DesignerContext, props)
        } else {
            UdtStagingPanel(frame.context as DesignerContext, props)
        }

        stagingTreePanel.tree.apply {
            addTreeSelectionListener {
                val p = stagingTreePanel.tree.lastSelectedPathComponent
                // Remove works on any staged node, but edit is refused for folders, matching
                // canEdit below.
                removeButton.isEnabled = p is StagingNode
                editButton.isEnabled = p is StagingNode && p.tagType != TagObjectType.Folder
            }

            transferHandler = StagingTreeTransferHandler(this, dialog)

            // A single listener instance serves as mouse listener, expand listener and edit
            // listener.
            object : DoubleClickEditListener {
                override fun canEdit(node: BrowseTreeNode): Boolean {
                    return node is StagingNode && node.tagType != TagObjectType.Folder
                }
                override fun doEdit(tree: JTree, node: BrowseTreeNode) {
                    dialog.edit(node as StagingNode)
                }
            }.also { o ->
                addMouseListener(o)
                addTreeWillExpandListener(o)
                setEditListener(o)
            }

            cellEditor.addCellEditorListener(object : CellEditorListener {
                // Repaints the change list after an in-place rename, since its rows show node
                // paths.
                override fun editingStopped(e: ChangeEvent?) {
                    changesPane.repaint()
                }

                override fun editingCanceled(e: ChangeEvent?) {}
            })

            addMouseListener(ClearSelectionMouseListener(this))
            addMouseListener(popup)
        }

        // Puts the new tree pane into the emptied split pane, with the changes pane hidden.
        showChanges = false
    }

    fun updateChanges() = updateChangePane()

    fun addChange(it: StagingNode) = pendingChanges.add(it)

    /**
     * Always opens its dropdown; customize refills the menu each time it opens, so the actions are
     * built fresh with the current dialog.
     */
    private inner class AddButton : JideSplitButton(VectorIcons.get("add")), JideMenu.PopupMenuCustomizer {

        init {
            setAlwaysDropdown(true)
            isFocusable = false
            text = null
            horizontalAlignment = SwingConstants.LEFT
            margin = Insets(6, 6, 6, 6)
            preferredSize = Dimension(32, 28)
            popupMenuCustomizer = this
        }

        override fun customize(menu: JPopupMenu) {
            menu.run {
                removeAll()

                add(FolderAction(dialog))
                add(TagAction(dialog))
            }
        }
    }

    internal class FolderAction(val dialog: TagCreatorDialog) :
        AbstractAction(BundleUtil.i18n("Actions.NewFolder.Name"), TagIcons.getIconForType(TagObjectType.Folder, null)) {
            override fun actionPerformed(e: ActionEvent?) {
                addTagWithType(dialog, TagObjectType.Folder)
            }
        }

    internal class TagAction(val dialog: TagCreatorDialog) :
        AbstractAction(BundleUtil.i18n("Actions.NewAtomic.Name"), TagIcons.getIconForType(TagObjectType.AtomicTag, "memory")) {
            override fun actionPerformed(e: ActionEvent?) {
                addTagWithType(dialog, TagObjectType.AtomicTag, "memory")
            }
        }

    /**
     * Cells that are not AbstractStagingNode keep the default rendering.
     */
    private class PathRenderer : DefaultTableCellRenderer() {
        val genericIcon = VectorIcons.getInteractive("tag")
        override fun getTableCellRendererComponent(
            table: JTable?,
            node: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ) = super.getTableCellRendererComponent(table, node, isSelected, hasFocus, row, column).apply {
            if (node !is AbstractStagingNode) return@apply

            // Shows the full tag path when one exists, otherwise the bare name, and repeats it as
            // the tooltip.
            text = node.tagPath?.toStringFull() ?: node.name
            toolTipText = text

            // A null tagType also takes the generic icon, so the !! below runs only when tagType
            // equals Folder.
            icon = if (node.tagType != TagObjectType.Folder) {
                genericIcon
            } else {
                TagIcons.getIconForType(node.tagType!!, selected = isSelected)
            }
        }
    }

    private inner class ChangeHeaderRenderer : HeaderRenderer() {
        init {
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(1, 0, 1, 0),
                MatteBorder(0, 0, 1, 0, UIManager.getColor("Table.gridColor")),
            )
        }

        /**
         * Returns the renderer itself with a count-based key: size 0 gives NoChanges, 1 gives
         * Changes, and 3 gives Changes.Plural with 3 passed as the argument.
         */
        override fun getTableCellRendererComponent(
            table: JTable?,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ) = this.apply {
            text = BundleUtil.i18n(
                "Designer.Panels.TagCreator.Staging." + when (pendingChanges.size) {
                    0 -> "NoChanges"
                    1 -> "Changes"
                    else -> "Changes.Plural"
                },
                pendingChanges.size,
            )
        }
    }

    /**
     * Rows are read live from pendingChanges, so any change to the list needs updateChangePane
     * before the table shows it.
     */
    private inner class ChangeTableModel : DefaultTableModel() {
        override fun isCellEditable(row: Int, column: Int) = false

        override fun getRowCount() = pendingChanges.size

        override fun getColumnCount() = 1

        override fun getValueAt(row: Int, column: Int): StagingNode {
            return pendingChanges[row]
        }
    }

    internal fun editSelection() {
        (stagingTreePanel.tree.lastSelectedPathComponent as? StagingNode)?.let { dialog.edit(it) }
    }

    /**
     * Selected staging nodes are first expanded by the closure into the nodes dropped from
     * pendingChanges. They are then grouped by parent so each parent gets a single removeChildren
     * call.
     */
    internal fun removeSelection() {
        val stagingNodes = stagingTreePanel.tree.selectionPaths
            ?.mapNotNull { it.lastPathComponent as? StagingNode }
            .orEmpty()

        stagingNodes
            .flatMap { TreePanelRemoveSelectionClosure.invoke(it) }
            .forEach { pendingChanges.remove(it) }

        stagingNodes
            .groupBy { (it as AbstractStagingNode).parent }
            .forEach { (parent, toDelete) ->
                (parent as AbstractStagingNode).removeChildren(toDelete)
            }

        updateChangePane()
    }

    inner class TagPopup : JPopupMenu(), MouseListener {
        val renameAction: Action = BaseAction.create("Actions.Rename", VectorIcons.get("rename"), TreePanelTagPopupClosure(this))

        val editAction: Action = BaseAction.create("Actions.Edit", VectorIcons.get("edit"), TreePanelTagPopupClosure2(this))

        val removeAction: Action = BaseAction.create("Actions.Remove", VectorIcons.get("delete"), TreePanelTagPopupClosure3(this))

        init {
            add(renameAction)
            add(editAction)
            add(removeAction)
        }

        override fun mouseEntered(e: MouseEvent?) {}

        override fun mouseClicked(e: MouseEvent?) {}

        /**
         * Popup triggers fire on press on some platforms and on release on others, so both
         * handlers check.
         */
        override fun mousePressed(e: MouseEvent) {
            val tree = stagingTreePanel.tree
            val selRow: Int = tree.getRowForLocation(e.x, e.y)
            val selPath: TreePath? = tree.getPathForLocation(e.x, e.y)
            // A right-click on an unselected row selects it before the popup opens
            if (e.button == MouseEvent.BUTTON3 && e.clickCount == 1 && selRow != -1) {
                if (!tree.isPathSelected(selPath)) {
                    tree.selectionPath = selPath
                }
            }
            maybeShowPopup(e)
        }

        override fun mouseReleased(e: MouseEvent) {
            maybeShowPopup(e)
        }

        override fun mouseExited(e: MouseEvent?) {}

        private fun maybeShowPopup(e: MouseEvent) {
            if (e.isPopupTrigger) {
                evaluateActionState()
                show(e.component, e.x, e.y)
            }
        }

        /**
         * Recomputed just before showing, so the actions follow the latest selection rather than
         * the selection at the last popup.
         */
        private fun evaluateActionState() {
            val node = stagingTreePanel.tree.lastSelectedPathComponent

            renameAction.isEnabled = node is StagingNode
            editAction.isEnabled = node is StagingNode && node.tagType != TagObjectType.Folder
            removeAction.isEnabled = node is StagingNode
        }
    }
}
