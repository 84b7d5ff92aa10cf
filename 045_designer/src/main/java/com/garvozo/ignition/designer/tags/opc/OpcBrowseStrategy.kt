/*
 * Backs the OPC side of the tag creator with a browser panel and an optional staging panel. OPC
 * nodes reach importNodes in two ways: the import-selected action, through accept, or drops
 * collected from the staging panel's import flow. importNodes passes the nodes' browse elements to
 * session.move under the target folder's tag path, then reloads that folder. Because browseTree
 * and editNode are plain initialized properties, constructing the strategy builds the browser
 * panel, resolves the staging panel and starts the import collector.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCBrowserBasePanel
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItemTransferable
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode
import com.garvozo.ignition.designer.sqltags.opcbrowser.OpcBrowseExecutor
import com.garvozo.ignition.designer.tags.creator.BrowsePanelStrategy
import com.garvozo.ignition.designer.tags.creator.StagingTreeContainerPanel
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.creator.createImportSelectedAction
import com.garvozo.ignition.designer.tags.creator.getFolderNode
import com.garvozo.ignition.designer.tags.tree.node.staging.StagedNode

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.TransferHandler

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

/**
 * Implements [BrowsePanelStrategy] for importing OPC tags. Creates an [OPCBrowserBasePanel] with a tree and uses
 * (optionally) a [StagingTreeContainerPanel] for editing.
 *
 * @param ignoreStaging whether to skip the [StagingTreeContainerPanel] used for editing tags before importing.
 */
open class OpcBrowseStrategy(
    ignoreStaging: Boolean = false,
    override val session: TagCreatorSession
) : BrowsePanelStrategy<OPCTreeNode> {

    /**
     * May be null, and then editNode is empty and stagingPanel is null.
     */
    private val _stagingPanel: StagingTreeContainerPanel? by lazy(StagingPanelFactory(ignoreStaging, this))
    private val opcBrowsePanel by lazy {
        OPCBrowserBasePanel().apply {
            tree.dragEnabled = true
            // Lets tree selections leave the tree by drag, but nothing can be dropped into it.
            tree.transferHandler = OpcTreeTransferHandler()
            // Browses through the session's context and provider.
            browser = OpcBrowseExecutor.newProviderExecutor(session.context, session.provider)
        }
    }

    override val stagingDescription: Flow<String> by lazy {
        flowOf(BundleUtil.i18n("Designer.Panels.TagCreator.Staging.Title", session.provider, "Tags"))
    }

    override val creatorTitle = BundleUtil.i18n("Designer.Panels.TagCreator.ConnectedDevices.Title")

    override val creatorSubtitle by lazy {
        BundleUtil.i18n("Designer.Panels.TagCreator.ConnectedDevices.Description", session.provider)
    }

    override val browseTitle: Flow<String> = flowOf(BundleUtil.i18n("Designer.Panels.OPCBrowser.Title"))

    /**
     * Reading opcBrowsePanel here forces the lazy browser panel to be built during construction.
     */
    override val browseTree: StateFlow<JTree> = MutableStateFlow(opcBrowsePanel.tree)

    // Imports dropped onto the staging panel are forwarded to importNodes
    final override val editNode: Flow<StagedNode> = _stagingPanel?.let { panel ->
        session.scope.launch {
            // Runs on session.scope for as long as that scope lives, and passes on only the
            // OPCTreeNode members of each drop.
            panel.import.collect {
                importNodes(it.nodes.filterIsInstance<OPCTreeNode>(), it.dropNode)
            }
        }
        // The collector is launched only once, and the staging panel's edit flow becomes this
        // strategy's edit flow.
        panel.edit
    } ?: emptyFlow()

    override val importActions: List<JComponent>
        get() = listOf(
            createImportSelectedAction(::importSelected)
        )

    override val browsePanel: JPanel get() = opcBrowsePanel

    override val stagingPanel get() = _stagingPanel

    fun importSelected() {
        // An empty selection does nothing, so accept never receives an empty list from this path.
        filterSelectedNodes().takeIf { it.isNotEmpty() }?.let { accept(it) }
    }

    override suspend fun importNodes(nodes: List<OPCTreeNode>, dropNode: BrowseTreeNode?) {
        // Uses the drop node's folder if getFolderNode finds one, or else the staging root; with
        // neither, nothing is moved.
        val folder = getFolderNode(dropNode) ?: _stagingPanel?.stagingTree?.root ?: return
        val browseElements = nodes.map { it.browseElement }

        session.move(browseElements, folder.tagPath)

        // Refreshes the target folder so the moved items show up in the staging tree.
        folder.reload()
    }

    private fun filterSelectedNodes(): List<OPCTreeNode> {
        // Same selection rule as the exportable OPC browse panel: meta and server nodes are dropped.
        return filterSelectedItemNodes(browseTree.value)
    }

    override fun accept(t: List<OPCTreeNode>) {
        // Blocks the calling thread until the move and reload have finished.
        runBlocking {
            // The staging tree's current selection becomes the drop target; anything other than a
            // BrowseTreeNode becomes null, which sends the import to the fallback folder.
            val dropNode = _stagingPanel?.stagingTree?.lastSelectedPathComponent as? BrowseTreeNode
            importNodes(t, dropNode)
        }
    }

    override suspend fun reloadStagingRoot() {
        _stagingPanel?.reloadStagingRoot()
    }

    inner class OpcTreeTransferHandler : TransferHandler() {

        /**
         * Refuses every drop onto the browse tree.
         */
        override fun canImport(comp: JComponent?, transferFlavors: Array<out DataFlavor>?): Boolean = false

        /**
         * Offers copy only, so the nodes stay in the browse tree after a drag.
         */
        override fun getSourceActions(c: JComponent?): Int = COPY

        override fun createTransferable(c: JComponent?): Transferable? {
            val selectedNodes = filterSelectedNodes()
            // Returning null when nothing is selected stops Swing from starting the drag.
            return if (selectedNodes.isEmpty()) null else OPCItemTransferable(selectedNodes)
        }
    }
}
