/*
 * Provides a non-modal dialog driven by UdtHierarchyDialogVM: collectors on a private coroutine
 * scope put the view model's hierarchy root into the left tree, the selected path into the label,
 * the members of the selection into the member tree and the override rows into the table. Nodes of
 * the left tree load lazily: expanding a SuspendingTreeNode activates it, and its changes come
 * back through a callback that applies them to the tree model on the event thread. When the dialog
 * opens, the chain of definitions leading to the requested path is loaded, expanded and selected.
 * Selecting a node feeds the view model, which in turn drives the right side, and disposing the
 * dialog cancels the scope with all its collectors and loads.
 */
package com.garvozo.ignition.designer.tags.udthierarchy

import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.IgnitionDesigner
import com.garvozo.ignition.designer.gui.CommonUI
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.TagIcon
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.tags.tree.TagTreeModelImpl
import com.garvozo.ignition.designer.tags.udthierarchy.node.ErrorSuspendingTreeNode
import com.garvozo.ignition.designer.tags.udthierarchy.node.LoadingSuspendingTreeNode
import com.garvozo.ignition.designer.tags.udthierarchy.node.SuspendingTreeNode
import com.garvozo.ignition.designer.tags.udthierarchy.node.TreeChange
import com.garvozo.ignition.designer.tags.udthierarchy.node.UdtHierarchyMemberRenderer
import com.garvozo.ignition.designer.tags.udthierarchy.node.UdtInstanceTreeNode
import com.garvozo.ignition.designer.tags.udthierarchy.node.UdtTreeNode
import com.garvozo.ignition.designer.tags.udthierarchy.node.loader.InheritedTagProviderSource
import com.jidesoft.dialog.ButtonPanel
import com.jidesoft.dialog.StandardDialog
import java.awt.Component
import java.awt.Dimension
import java.awt.Frame
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.SwingConstants
import javax.swing.WindowConstants
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.miginfocom.swing.MigLayout

/**
 * Shows where a UDT definition or instance sits in the inheritance of UDT definitions: on the left
 * the definitions from the top-most parent down, each with its instances and sub types; on the
 * right the members of the selected definition or instance, marked as inherited or overridden, and
 * the properties it overrides.
 */
class UdtHierarchyDialog private constructor(
    private val context: DesignerContext,
    path: TagPath,
) : StandardDialog(IgnitionDesigner.getFrame() as Frame, "", false) {

    /**
     * SupervisorJob keeps one failed loader or collector from cancelling the others; the scope
     * lives until dispose.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val vm = UdtHierarchyDialogVM(context, path)

    private val hierarchyModel = DefaultTreeModel(null)
    private val hierarchyTree = JTree(hierarchyModel).apply {
        // The root is shown because it is itself a definition, the first step of the chain that
        // expandChain walks.
        isRootVisible = true
        showsRootHandles = true
        cellRenderer = HierarchyRenderer()
        addMouseListener(TreeSelectOnRightClick(this))
        addTreeWillExpandListener(object : TreeWillExpandListener {
            // Activation runs in a new coroutine so that expansion is not blocked; children appear
            // later, as the node reports its changes through hierarchyChanges. That property is
            // declared below, but this listener reads it only on an expansion, when it is already
            // set.
            override fun treeWillExpand(event: TreeExpansionEvent) {
                (event.path.lastPathComponent as? SuspendingTreeNode)?.let { node ->
                    scope.launch { node.activate(scope, hierarchyChanges) }
                }
            }

            override fun treeWillCollapse(event: TreeExpansionEvent) {}
        })
        // Every selection change, including a cleared selection, passes the node or null to the
        // view model.
        addTreeSelectionListener { vm.select(lastSelectedPathComponent as? javax.swing.tree.TreeNode) }
    }

    /**
     * Applies the changes of the loading nodes to the hierarchy model on the event thread.
     */
    private val hierarchyChanges = object : TreeChange.Callback {
        // The async flag is not used: every change is applied on the event thread, and the caller
        // suspends until it has been applied.
        override suspend fun notify(change: TreeChange, async: Boolean) {
            withContext(Dispatchers.Main) { change.apply(hierarchyModel) }
        }
    }

    /**
     * A single space keeps the label's height while there is no path; the selected path collector
     * does the same for an empty text.
     */
    private val selectedPathLabel = JLabel(" ")

    private val memberModel = TagTreeModelImpl(context)
    private val memberTree = JTree(memberModel).apply {
        isRootVisible = true
        showsRootHandles = true
        cellRenderer = UdtHierarchyMemberRenderer(context)
    }

    private val overridesTable = JTable().apply {
        autoCreateRowSorter = true
        fillsViewportHeight = true
    }

    init {
        // Pack runs before centering so that the size being centered is the 1000 by 700 preferred
        // size.
        preferredSize = Dimension(1000, 700)
        pack()
        CommonUI.centerComponent(this)
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE

        collectHierarchy()
        collectSelection()
    }

    /**
     * Returning null leaves the dialog without a banner.
     */
    override fun createBannerPanel(): JComponent? = null

    override fun createContentPanel(): JComponent {
        // The row constraints give the member tree 70 and the overrides table 30 shares of the
        // extra height, while the label rows keep their preferred height.
        val right = JPanel(MigLayout("fill, wrap 1, ins 8", "[grow]", "[][grow 70][][grow 30]")).apply {
            add(selectedPathLabel, "growx")
            add(JScrollPane(memberTree), "grow")
            add(JLabel(BundleUtil.i18n("UdtHierarchy.Overrides.Title")), "growx")
            add(JScrollPane(overridesTable), "grow")
        }
        return JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(hierarchyTree), right).apply {
            dividerLocation = 350
        }
    }

    override fun createButtonPanel(): ButtonPanel = ButtonPanel(SwingConstants.RIGHT).apply {
        val close = object : AbstractAction(BundleUtil.i18n("words.close")) {
            // Both the close button and the default cancel action call dispose, which also cancels
            // the scope.
            override fun actionPerformed(e: ActionEvent?) = dispose()
        }
        addButton(JButton(close), ButtonPanel.CANCEL_BUTTON)
        setDefaultCancelAction(close)
    }

    /**
     * Through collectLatest, a new hierarchy from the view model cancels the chain expansion of
     * the previous one if that is still waiting on loads.
     */
    private fun collectHierarchy() = scope.launch {
        vm.udtHierarchyRoot.collectLatest { result ->
            result.onSuccess { hierarchy ->
                withContext(Dispatchers.Main) { hierarchyModel.setRoot(hierarchy.root) }
                // This runs after setRoot has returned from the event thread, so the root is in
                // the model before any path is built.
                expandChain(hierarchy)
            }.onFailure { error ->
                withContext(Dispatchers.Main) { ErrorUtil.showError(error) }
            }
        }
    }

    /**
     * Expands the definitions from the root down to the one the dialog was opened for, and
     * selects it.
     */
    private suspend fun expandChain(hierarchy: UdtHierarchyDialogVM.Hierarchy) {
        var node: UdtTreeNode = hierarchy.root
        // The chain is skipped at its first entry, which the root itself stands for. Each step
        // loads a node and moves to the child whose full path equals the next entry; if none
        // matches, the loop stops and the deepest node found is selected. For a chain of A, B and
        // C: load A, find B, load B, find C, then after the loop load C and select it.
        for (next in hierarchy.chain.drop(1)) {
            node.activate(scope, hierarchyChanges)
            node.waitOnLoad()
            node = node.getChild { (it as? UdtTreeNode)?.info?.fullPath == next } as? UdtTreeNode ?: break
        }
        // The last node is loaded too, so its children are present when its path is expanded.
        node.activate(scope, hierarchyChanges)
        node.waitOnLoad()
        val treePath = TreePath(hierarchyModel.getPathToRoot(node))
        withContext(Dispatchers.Main) {
            hierarchyTree.expandPath(treePath)
            hierarchyTree.selectionPath = treePath
            hierarchyTree.scrollPathToVisible(treePath)
        }
    }

    private fun collectSelection() {
        scope.launch {
            vm.selectedPath.collectLatest { text ->
                withContext(Dispatchers.Main) { selectedPathLabel.text = text.ifEmpty { " " } }
            }
        }
        scope.launch {
            // collectLatest drops the member loading for a selection that has already changed.
            vm.selectedInfo.collectLatest { info -> showMembers(info) }
        }
        scope.launch {
            vm.overrides.collectLatest { result ->
                withContext(Dispatchers.Main) {
                    // Each result replaces the table's whole model; with autoCreateRowSorter set,
                    // the table also builds a new row sorter for it.
                    result.onSuccess { overridesTable.model = it.tableModel }
                        .onFailure { ErrorUtil.showError(it) }
                }
            }
        }
    }

    /**
     * Shows the members of the selected definition or instance; the instances node has no
     * members of its own, so its selection clears the member tree.
     */
    private suspend fun showMembers(info: NodeBrowseInfo?) {
        val selected = vm.selection.value.current
        if (info == null || selected is UdtInstanceTreeNode) {
            withContext(Dispatchers.Main) { memberModel.setRoot(null) }
            return
        }
        // The member source works on the dialog's scope, so its loads end when dispose cancels
        // that scope.
        val source = InheritedTagProviderSource(
            context,
            scope,
            vm.inheritedPath(info.fullPath),
            info.fullPath,
            false,
        )
        // The whole member tree is replaced, so nodes loaded for the previous selection are
        // dropped.
        withContext(Dispatchers.Main) { memberModel.setRootNode(TagMemberRootNode(info, source)) }
    }

    override fun dispose() {
        // The window is disposed first, and then the scope is cancelled, stopping any collector
        // that could still write into the dialog's components.
        super.dispose()
        scope.cancel()
    }

    /**
     * Definitions and instances get their tag icons; the instances node, loading and error nodes
     * get theirs.
     */
    private class HierarchyRenderer : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            tree: JTree?,
            value: Any?,
            selected: Boolean,
            expanded: Boolean,
            leaf: Boolean,
            row: Int,
            hasFocus: Boolean,
        ): Component {
            // The superclass call sets the text, colours and a default icon. The icon is then
            // replaced here, and any other kind of node gets no icon.
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
            icon = when (value) {
                is UdtInstanceTreeNode -> TagIcon[TagIcons.selectedIf("tree-udt-instances", selected)]
                is UdtTreeNode -> TagIcons.getIconForType(value.tagType, value.info, selected, expanded)
                is LoadingSuspendingTreeNode -> TagIcon.loading
                is ErrorSuspendingTreeNode -> TagIcon.error
                else -> null
            }
            // The renderer returns itself, since DefaultTreeCellRenderer is a JLabel.
            return this
        }
    }

    companion object {
        /**
         * Each call builds a new non-modal dialog, so several can be open at once. The title adds
         * the full tag path in brackets.
         */
        fun show(context: DesignerContext, path: TagPath) {
            UdtHierarchyDialog(context, path).apply {
                title = BundleUtil.i18n("UdtHierarchy.Title") + " [${path.toStringFull()}]"
                isVisible = true
            }
        }
    }
}
