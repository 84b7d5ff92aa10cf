/*
 * Imports tags from a JSON, XML or CSV file into the folder at or above the selected tree node. It
 * asks for confirmation when nothing is selected, then shows a file chooser with a collision
 * policy box as its accessory. After checking that the file can be read, it runs a TagImportTask
 * through the progress manager with the chosen policy. Enabling depends only on the create rights
 * of the provider node.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.script.ClientFileUtilities
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport
import java.io.File
import javax.swing.Action
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

class ImportAction(frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(
        context = frame.context,
        name = BundleUtil.i18n("Actions.ImportTag.Direct.Name"),
        icon = VectorIcons.get("import"),
        support = support,
    ) {
    init {
        putValue(Action.SHORT_DESCRIPTION, BundleUtil.i18n("Actions.ImportTag.Name"))
    }

    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        return providerNode?.editRights?.canCreate() ?: false
    }

    override fun actionPerformed(e: ActionEvent?) {
        // Without a current node there is no target path, so the action returns before any dialog
        // is shown.
        var parent = node?.tagPath ?: return
        if (!confirmWhenNoSelection()) return

        // A selected tag that is not a folder imports into its parent. For example, selecting
        // a/b/tag gives a/b as the target, while selecting the folder a/b keeps a/b.
        if (node?.info?.objectType != TagObjectType.Folder) {
            parent = parent.parentPath
        }

        // Create properly formatted JFileChooser
        val title = "Tag Export File"
        val extensions = arrayOf("JSON", "XML", "CSV")
        val chooser: JFileChooser = ClientFileUtilities.getChooser(JFileChooser.FILES_ONLY, title, *extensions)

        // Build content panel
        val policyBox = JComboBox<CollisionPolicy>(CollisionPolicy.values())
        policyBox.toolTipText = BundleUtil.i18n("Designer.Tasks.ImportTag.CollisionPolicy.Descr")
        // Abort is the default policy. The policy used is whatever the box holds when the dialog
        // closes.
        policyBox.selectedItem = CollisionPolicy.Abort

        chooser.addPolicyBox(policyBox)

        // Select file from chooser
        var selected: String? = null
        if (chooser.showOpenDialog(tree) == JFileChooser.APPROVE_OPTION) {
            selected = chooser.selectedFile.path
        }

        // Import the selected file
        if (selected != null) {
            val file = File(selected)

            // A file that is missing or unreadable gets an error and no task is started.
            if (!file.exists() || !file.canRead()) {
                ErrorUtil.showError(BundleUtil.i18n("exceptions.CannotReadFile"))
            } else {
                ClientProgressManager.getInstance().runTask(
                    TagImportTask(
                        context,
                        file,
                        parent,
                        policyBox.selectedItem as CollisionPolicy,
                    ),
                )
            }
        }
    }

    /**
     * Returns true at once when the tree has a selection. With no selection, or no tree, it asks
     * whether to import to the root and returns true only on a confirmed answer.
     */
    private fun confirmWhenNoSelection(): Boolean =
        if ((tree?.selectionModel?.selectionCount ?: 0) == 0) {
            ErrorUtil.showConfirm(
                BundleUtil.i18n("Designer.Actions.TagImport.ImportToRoot.Confirmation"),
                BundleUtil.i18n("words.confirm"),
            ) == true
        } else {
            true
        }

    private fun JFileChooser.addPolicyBox(policyBox: JComboBox<CollisionPolicy>) {
        this.accessory = JPanel(MigLayout()).apply {
            add(JLabel(BundleUtil.i18n("Designer.Tasks.ImportTag.CollisionPolicy")), "wrap")
            add(policyBox, "wrap")
        }
    }
}
