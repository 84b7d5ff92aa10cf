package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.designer.tags.import_.ImportBrowsePanel.TabSelection
import com.garvozo.ignition.designer.tags.tree.StagingTree
import com.garvozo.ignition.designer.tags.tree.StagingTreePanel
import com.garvozo.ignition.designer.tags.tree.node.staging.StagedNode
import com.garvozo.ignition.designer.tags.tree.node.staging.StagingNode
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.miginfocom.swing.MigLayout

/**
 * Holds the tag and UDT staging trees of a session and shows the one matching the selected type.
 * Nodes dropped from a browse tree are published on [import]; nodes picked for editing on [edit].
 */
class StagingTreeContainerPanel(
    val session: TagCreatorSession,
    selectedTypeFlow: Flow<TabSelection>,
) : JPanel(MigLayout("ins 0, fill")) {

    /**
     * These flows have no replay and no buffer. emit suspends until every current collector takes
     * the value, and a value emitted with no collector is lost.
     */
    private val _import = MutableSharedFlow<Import>()
    private val _edit = MutableSharedFlow<StagedNode>()

    val import: Flow<Import> = _import
    val edit: Flow<StagedNode> = _edit

    /**
     * Both trees are built up front, so switching tabs only swaps panels and each tree keeps its
     * state.
     */
    private val tagPanel = createPanel(session.createTagStagingTree())
    private val udtPanel = createPanel(session.createUdtStagingTree())

    /**
     * The tree currently shown; imports and reloads target it.
     */
    var stagingTree: StagingTree = tagPanel.tree
        /**
         * Only show changes it, so imports and reloads follow the visible tab.
         */
        private set

    init {
        add(tagPanel, "push, grow")

        session.scope.launch {
            // show changes Swing components, so it runs on the main dispatcher.
            selectedTypeFlow.collect { withContext(Dispatchers.Main) { show(it) } }
        }

        // Changed UDT definitions only show up in the UDT tree once its root is browsed again.
        session.scope.launch {
            session.udtChange.collect { withContext(Dispatchers.Main) { udtPanel.tree.root.reload() } }
        }
    }

    private fun show(selection: TabSelection) {
        val panel = if (selection == TabSelection.UDT_DEFINITIONS) udtPanel else tagPanel
        // Already showing this panel: nothing to do. The first tag selection hits this, since init
        // added the tag panel.
        if (panel.tree === stagingTree && panel.parent === this) return
        stagingTree = panel.tree
        removeAll()
        add(panel, "push, grow")
        revalidate()
        repaint()
    }

    private fun createPanel(tree: StagingTree): StagingTreePanel {
        // The handler installs itself on the tree.
        StagingTreeTransferHandler(tree, session.context, importer = { _import.emit(it) }, move = ::move)
        tree.dragEnabled = true
        return StagingTreePanel(
            session.scope,
            tree,
            onEditSelected = { editSelected(tree) },
            onDeleteSelected = { deleteSelected(tree) },
        )
    }

    /**
     * Moves staged paths into the folder they were dropped on, or into the root.
     */
    private suspend fun move(move: Move) {
        // When getFolderNode gives null, the paths go to the root of the tree currently shown.
        val folder = getFolderNode(move.dropNode) ?: stagingTree.root
        session.move(move.paths, folder.tagPath)
        // The reload follows the move, so the tree shows the new layout.
        reloadStagingRoot()
    }

    private fun editSelected(tree: StagingTree) {
        // Only a staged node can be edited; any other selection does nothing.
        val node = tree.lastSelectedPathComponent as? StagedNode ?: return
        // emit suspends until collectors take the node, so it runs in the session scope instead of
        // the Swing callback.
        session.scope.launch { _edit.emit(node) }
    }

    private fun deleteSelected(tree: StagingTree) {
        // No selection gives null and returns. Selected nodes that are not staging nodes are
        // skipped.
        val nodes = tree.selectionPaths?.mapNotNull { it.lastPathComponent as? StagingNode } ?: return
        session.scope.launch {
            session.delete(nodes)
            reloadStagingRoot()
        }
    }

    /**
     * Reloads the tree currently shown. It switches to the main dispatcher, so callers can be on
     * any dispatcher.
     */
    suspend fun reloadStagingRoot() = withContext(Dispatchers.Main) { stagingTree.root.reload() }
}
