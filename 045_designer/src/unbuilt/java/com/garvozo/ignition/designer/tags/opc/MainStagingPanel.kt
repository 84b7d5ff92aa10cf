/*
 * Builds the tag creator's staging view: a banner header above a split pane, with an OPC browse
 * panel and an arrow button on the left and a staging tree panel on the right. Pressing the arrow
 * exports the browse selection, and the browse panel passes exported nodes to the tree panel's
 * importer, where they become staged changes. setProvider points both the browser and the tree at
 * one tag provider. commit saves the staged configs through the tag manager and drops the ones
 * that saved successfully.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.client.util.gui.HeaderLabel
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.designer.gui.StandardBannerPanel
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode
import com.garvozo.ignition.designer.sqltags.opcbrowser.OpcBrowseExecutor
import com.garvozo.ignition.designer.tags.frame.selectedProvider
import com.garvozo.ignition.designer.tags.tree.StagingNode
import com.garvozo.ignition.designer.tags.tree.StagingTree
import com.jidesoft.swing.JideSplitPane

import java.awt.Dimension
import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JPanel

import net.miginfocom.swing.MigLayout

class MainStagingPanel(
    val dialog: TagCreatorDialog
) : JPanel(MigLayout("ins 0, fill")) {

    private lateinit var headerPanel: StandardBannerPanel

    lateinit var browsePanel: ExportableOpcBrowsePanel

    /**
     * Reads through the lateinit treePanel, so it can only be used after init has assigned it.
     */
    internal val tree: StagingTree
        get() = treePanel.stagingTreePanel.tree

    private lateinit var providerLabel: HeaderLabel

    val splitPane = JideSplitPane()

    private lateinit var treePanel: TreePanel

    init {
        headerPanel = StandardBannerPanel(BundleUtil.i18n("Designer.Panels.TagCreator.Title"), "").apply {
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500),
                BorderFactory.createEmptyBorder(8, 8, 7, 8)
            )
        }

        browsePanel = ExportableOpcBrowsePanel().apply {
            border = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border)
            minimumSize = Dimension(150, 100)
        }

        // Starts from the frame's selected provider; setProvider later rewrites this text with the
        // provider in brackets.
        providerLabel = HeaderLabel(
            BundleUtil.i18n(
                "Designer.Panels.TagCreator.Staging.Title",
                dialog.frame.selectedProvider
            )
        )

        splitPane.apply {
            addPane(JPanel(MigLayout("ins 0, fill")).apply {
                add(
                    HeaderLabel(
                        BundleUtil.i18n("Designer.Panels.TagCreator.ConnectedDevices.Title")
                    ), "hmin pref, wrap"
                )
                add(JPanel(MigLayout("ins 0, fill")).apply {
                    add(browsePanel, "push, grow")
                    add(
                        object : AbstractAction(null, VectorIcons.get("arrow-right")) {
                            override fun actionPerformed(e: ActionEvent) {
                                browsePanel.exportSelection()
                            }
                        }.toButton().apply {
                            toolTipText = BundleUtil.i18n("Actions.Add.Name")
                            border = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border)
                            with(Dimension(28, 28)) {
                                minimumSize = this
                                preferredSize = this
                            }
                        },
                        "ay 50%, gapright 4"
                    )
                }, "push, grow")
            })
            addPane(JPanel(MigLayout("ins 0, fill")).apply {
                add(providerLabel, "wrap")
                // browsePanel must already exist here, because the tree panel's importer is
                // registered as its OPC consumer in this block.
                treePanel = TreePanel(dialog).apply {
                    browsePanel.setOpcConsumer(nodeImporter)
                }
                add(treePanel, "push, grow")
            })
            setProportionalLayout(true)
            // Gives the browse side 35 percent of the width, and the proportional layout keeps
            // that ratio on resize.
            setProportions(doubleArrayOf(.35))
            setShowGripper(true)
        }

        add(headerPanel, "hmin pref, growx, wrap")
        add(splitPane, "gap 18 18 10 10, push, grow")
    }

    fun importNodes(nodes: List<OPCTreeNode>, dropNode: BrowseTreeNode?) = treePanel.importNodes(nodes, dropNode)

    fun setProvider(provider: String) {
        headerPanel.setSubtitle(BundleUtil.i18n("Designer.Panels.TagCreator.Description", provider))
        providerLabel.text = "${BundleUtil.i18n("Designer.Panels.TagCreator.Staging.Title")} [$provider]"

        // Replaces the browse executor with one bound to the new provider; the frame's context
        // must be a DesignerContext or this cast throws.
        browsePanel.opcPanel.browser = OpcBrowseExecutor.newProviderExecutor(dialog.frame.context as DesignerContext, provider)
        // Rebuilds the staging tree after the executor swap so it reflects the new provider.
        treePanel.recreate()
    }


    /**
     * Returns the per-change results when every save succeeds, and null on any failure or
     * exception. For example, with three pending changes where the second fails, the first and
     * third are marked committed and removed. The error lists the second one's path, the second
     * stays pending, no refresh happens, and the method returns null.
     */
    fun commit(refresh: Boolean = true): List<QualityCode>? {
        val changes = treePanel.pendingChanges.map { it.config }
        return try {
            logger.debugf("Saving following edit: %s", changes)

            var failure = false
            // get() blocks the calling thread until the save finishes.
            dialog.frame.context.tagManager.saveTagConfigsAsync(
                changes,
                CollisionPolicy.Rename,
                SecurityContext.emptyContext()
            ).get().also { results ->
                with(StringBuilder()) {
                    val committed = mutableListOf<StagingNode>()
                    // Results are matched to pendingChanges by index, so the list must keep the
                    // same order as the changes that were sent.
                    results.forEachIndexed { index, s ->
                        if (s.isGood) {
                            treePanel.pendingChanges[index].committed = true
                            committed.add(treePanel.pendingChanges[index])
                        } else {
                            failure = true
                            append("${changes[index].path} = $s").append('\n')
                        }
                    }
                    // Successful nodes are removed after the loop, so indexes stay aligned while
                    // iterating.
                    treePanel.pendingChanges.removeAll(committed)
                    // The main tag tree is reset only when every save succeeded and the caller
                    // asked for a refresh.
                    if (refresh && !failure) {
                        dialog.tree.tagModel.resetRoot()
                    }
                    if (failure) {
                        ErrorUtil.showError("Failures encountered while saving tags:\n$this")
                        // This return leaves commit directly and skips the trailing also block, so
                        // updateChanges has to be called here.
                        updateChanges()
                        return null
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from the save or the wait is reported and turned into a null result;
            // the trailing also block still refreshes the change list.
            ErrorUtil.showError("Error saving tag changes.", e)
            null
        }.also { updateChanges() }
    }

    fun discard() = treePanel.discard()

    fun updateChanges() = treePanel.updateChanges()

    fun addChange(it: StagingNode): Boolean = treePanel.addChange(it)
}
