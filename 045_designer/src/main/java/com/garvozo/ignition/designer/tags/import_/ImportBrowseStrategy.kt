/*
 * Connects an import browse tree to the tag creator's staging tree and moves chosen import nodes
 * into a staging folder through the session. The strategy supplies the panels, titles and actions.
 * Its init builds the title flows from the browse panel's tab flow, listens to the staging panel's
 * import flow, and turns each emitted browse tree into a drag source. The import-selected action
 * goes through accept and importNodes, and the import-all button goes through importAll. Both call
 * session.move and then refresh and reload the destination folder node.
 */
package com.garvozo.ignition.designer.tags.import_

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode
import com.garvozo.ignition.designer.tags.creator.BrowsePanelStrategy
import com.garvozo.ignition.designer.tags.creator.StagingTreeContainerPanel
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.creator.createImportSelectedAction
import com.garvozo.ignition.designer.tags.creator.getFolderNode
import com.garvozo.ignition.designer.tags.creator.toButton
import com.garvozo.ignition.designer.tags.tree.node.staging.StagingNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.tree.TreePath
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.awt.Dimension
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.IOException
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.TransferHandler

internal class ImportBrowseStrategy(val selectedPath: TagPath?, override val session: TagCreatorSession) : BrowsePanelStrategy<ImportFolderTreeNode> {

    /**
     * Drag support for the browse tree. Nothing can be dropped onto it, it only offers COPY, and
     * no drag starts while no import folder node is selected, because createTransferable then
     * returns null.
     */
    inner class ImportBrowseTransferHandler : TransferHandler() {
        override fun canImport(comp: JComponent?, transferFlavors: Array<out DataFlavor>?): Boolean {
            return false
        }

        override fun getSourceActions(c: JComponent?): Int {
            return COPY
        }

        override fun createTransferable(c: JComponent?): Transferable? {
            return filterSelectedNodes().takeIf(List<*>::isNotEmpty)?.let { ImportItemTransferable(it) }
        }
    }

    /**
     * Carries the dragged node list. Only IMPORT_TREENODE_DATAFLAVOR is accepted, and it is
     * compared by identity, so a separately built DataFlavor with the same MIME type throws
     * UnsupportedFlavorException.
     */
    internal class ImportItemTransferable(items: List<ImportFolderTreeNode>) : Transferable {

        var items = items

        @Throws(UnsupportedFlavorException::class, IOException::class)
        override fun getTransferData(flavor: DataFlavor): Any {
            return when {
                flavor === IMPORT_TREENODE_DATAFLAVOR -> items
                else -> throw UnsupportedFlavorException(flavor)
            }
        }

        override fun getTransferDataFlavors(): Array<DataFlavor> {
            return arrayOf(IMPORT_TREENODE_DATAFLAVOR)
        }

        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean {
            return flavor === IMPORT_TREENODE_DATAFLAVOR
        }

        companion object {
            /**
             * Uses the ListOfImportTreeNodes interface as the flavor's representation class. The
             * carried object is the plain node list.
             */
            val IMPORT_TREENODE_DATAFLAVOR: DataFlavor = DataFlavor(ListOfImportTreeNodes::class.java, "Import Items")
        }
    }

    interface ListOfImportTreeNodes : MutableList<OPCTreeNode>

    /**
     * Button order follows list order: import selected first, then import all.
     */
    override val importActions = listOf(
        createImportSelectedAction(::importSelected),
        createImportAllAction()
    )

    override val browsePanel = ImportBrowsePanel(session)
    /**
     * Built on first access. It shares the browse panel's tab flow, so browsePanel must already be
     * set.
     */
    override val stagingPanel by lazy { StagingTreeContainerPanel(session, browsePanel.tab) }
    override val creatorTitle = BundleUtil.i18n("Designer.Panels.TagCreator.Import.Title")
    override val creatorSubtitle = BundleUtil.i18n("Designer.Panels.TagCreator.Import.Description", session.provider)
    override val stagingDescription: Flow<String>
    override val browseTitle: Flow<String>

    init {
        // tagLabel is cold, so stagingDescription and browseTitle each start their own collection
        // of the tab flow.
        val tagLabel: Flow<String> = flow { browsePanel.tab.collect(TabSelectionTitleCollector(this)) }
        stagingDescription = flow { tagLabel.collect(StagingTitleCollector(this, this@ImportBrowseStrategy)) }
        browseTitle = flow { tagLabel.collect(ImportBrowseTitleCollector(this, this@ImportBrowseStrategy)) }

        session.scope.launch {
            stagingPanel.import.collect(ImportNodesCollector(this@ImportBrowseStrategy))
        }

        session.scope.launch {
            // Each browse tree becomes a drag source for its import nodes.
            browseTree.collect {
                // Swing components are changed on the main dispatcher, which is the event thread,
                // and not on the session scope's thread.
                withContext(Dispatchers.Main) {
                    it.dragEnabled = true
                    it.transferHandler = ImportBrowseTransferHandler()
                }
            }
        }
    }

    override val browseTree get() = this.browsePanel.tree
    override val editNode get() = this.stagingPanel.edit

    internal fun importSelected() {
        filterSelectedNodes()
            .takeIf(List<*>::isNotEmpty)
            ?.let(::accept)
    }

    private fun createImportAllAction(): JComponent {
        val icon = VectorIcons.get("arrow-right-double")
        return object : AbstractAction(null, icon) {
            override fun actionPerformed(e: ActionEvent?) = importAll()
        }.toButton().apply {
                toolTipText = BundleUtil.i18n("Designer.Panels.TagCreator.Staging.AddAll.Tooltip")
                border = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border)
                Dimension(28, 28).let {
                    minimumSize = it
                    preferredSize = it
                }
            }
    }

    /**
     * runBlocking holds the calling thread, usually the event thread for a button, until the move
     * and reload finish.
     */
    internal fun importAll() {
        runBlocking {
            // Imports go into the folder of the selected staging node, or into the staging root
            // when nothing is selected.
            val importDestination = getFolderNode(stagingPanel.stagingTree.lastSelectedPathComponent as? BrowseTreeNode) ?: stagingPanel.stagingTree.root as BrowseTreeNode

            // Waits for the browse tree flow's first emission, so this blocks if no tree has been
            // emitted yet.
            val browseTree = browseTree.first()
            val importRoot = browseTree.model.root as ImportFolderTreeNode
            // Only the root's direct children are moved. Any child that is not an
            // ImportFolderTreeNode is dropped, and so is one whose info has no full path.
            val imports = importRoot.children().toList()
                .mapNotNull { (it as? ImportFolderTreeNode)?.info?.fullPath }
            with(imports) {
                session.move(this, importDestination.tagPath)
                (importDestination as StagingNode).refreshInfo(true)
                importDestination.reload()
            }
        }
    }

    override suspend fun importNodes(nodes: List<ImportFolderTreeNode>, dropNode: BrowseTreeNode?) {
        // nodes are moved into the drop target's folder, or the staging root when there is none
        val destinationFolder = getFolderNode(dropNode) ?: stagingPanel.stagingTree.root as StagingNode
        session.move(nodes.map { it.info.fullPath }, destinationFolder.tagPath)
        destinationFolder.refreshInfo(true)
        destinationFolder.reload()
    }

    /**
     * The unchecked cast holds only because ImportFolderNodeFilter keeps just ImportFolderTreeNode
     * instances.
     */
    @Suppress("UNCHECKED_CAST")
    private fun filterSelectedNodes(): List<ImportFolderTreeNode> {
        val currentTree = runBlocking { browseTree.first() }
        // selectionPaths is null when nothing is selected, and that case gives an empty list
        // instead of null.
        return (currentTree.selectionPaths?.asSequence()
            ?.map(TreePath::getLastPathComponent)
            ?.filter(ImportFolderNodeFilter) as Sequence<ImportFolderTreeNode>?)
            ?.toList() ?: emptyList()
    }

    override fun accept(t: List<ImportFolderTreeNode>) {
        // Passes the selected staging node itself, or the root when nothing is selected.
        // importNodes then resolves it to a folder with getFolderNode.
        val importDestination = stagingPanel.stagingTree.lastSelectedPathComponent as? BrowseTreeNode ?: stagingPanel.stagingTree.root as BrowseTreeNode
        runBlocking {
            importNodes(t, importDestination)
        }
    }

    /**
     * Hands the reload to the staging panel. Nothing is refreshed here.
     */
    override suspend fun reloadStagingRoot() {
        stagingPanel.reloadStagingRoot()
    }
}
