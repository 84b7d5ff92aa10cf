/*
 * Imports a tag export file into the folder of the selected node, or into that node's parent
 * folder when the node is not a folder. When the tree has no selection it first asks for
 * confirmation, then shows a file chooser for JSON, XML and CSV with an accessory combo box for
 * the collision policy. A readable chosen file is handed, together with the target path and the
 * chosen policy, to a TagImportTask run by the client progress manager. Enabling follows whether
 * the provider node's edit rights allow creation.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.script.ClientFileUtilities
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager
import com.garvozo.ignition.common.BundleUtil.i18n
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.model.DesignerContext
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

class ImportAction(
    frame: TagBrowserFrame,
    support: PropertyChangeSupport
) : TagAction(
    frame.context as DesignerContext,
    i18n("Actions.ImportTag.Direct.Name"),
    VectorIcons.get("import"),
    support
) {
    init {
        putValue(Action.SHORT_DESCRIPTION, i18n("Actions.ImportTag.Name"))
    }

    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        // A missing provider node or missing edit rights count as not allowed.
        return providerNode?.editRights?.canCreate() ?: false
    }

    override fun actionPerformed(e: ActionEvent?) {
        // With no node or no tag path the action returns silently, before any confirmation or
        // dialog is shown.
        val selectedNode = node ?: return
        var parentPath = selectedNode.tagPath ?: return

        // Ask for confirmation before importing when nothing is selected.
        if (!confirmWhenNoSelection()) {
            return
        }

        // A null info also takes this branch, since null differs from Folder, so the parent path
        // is used then too.
        if (selectedNode.info?.objectType != TagObjectType.Folder) {
            // the path represents the path of the tag, not a folder, so we want to import into
            // the parents folder.
            parentPath = parentPath.parentPath
        }

        val fc: JFileChooser = ClientFileUtilities.getChooser(
            JFileChooser.FILES_ONLY, "Tag Export File",
            "JSON", "XML", "CSV"
        )

        val policyBox: JComboBox<CollisionPolicy> = JComboBox(CollisionPolicy.values())
        policyBox.toolTipText = i18n("Designer.Tasks.ImportTag.CollisionPolicy.Descr")
        // Abort is preselected; the box is read only after the dialog closes, so whatever the user
        // leaves selected there is what the task receives.
        policyBox.setSelectedItem(CollisionPolicy.Abort)

        // Must be attached before showOpenDialog so the policy box appears inside the chooser.
        addPolicyBox(policyBox, fc)

        val ret = fc.showOpenDialog(tree)

        // Any result other than approval, such as cancel or a dialog error, leaves path null and
        // ends the action with no message.
        val path = if (ret == JFileChooser.APPROVE_OPTION) fc.getSelectedFile().path else null

        if (path == null) {
            // cancelled
        } else {
            val importFile = File(path)

            // Existence and readability are checked before any task starts, so a bad file yields a
            // localized error dialog instead of a failed import.
            if (!importFile.exists() || !importFile.canRead()) {
                ErrorUtil.showError(i18n("exceptions.CannotReadFile"))
            } else {
                ClientProgressManager.getInstance()
                    .runTask(
                        TagImportTask(
                            context,
                            importFile,
                            parentPath,
                            policyBox.selectedItem as CollisionPolicy
                        )
                    )
            }
        }
    }

    private fun confirmWhenNoSelection(): Boolean {
        // A null tree or selection model counts as zero selections and therefore also asks for
        // confirmation.
        val selectionCount = tree?.selectionModel?.selectionCount ?: 0
        if (selectionCount == 0) {
            val ret = ErrorUtil.showConfirm(
                i18n("Designer.Actions.TagImport.ImportToRoot.Confirmation"),
                i18n("words.confirm")
            )
            // Anything other than an explicit true from the dialog stops the import.
            return ret == true
        }
        return true
    }

    private fun addPolicyBox(
        policyBox: JComboBox<CollisionPolicy>,
        fc: JFileChooser
    ) {
        // The wrap constraints put the label and the combo box on separate rows of the accessory
        // panel.
        val accessoryPanel: JPanel = JPanel(MigLayout())
        accessoryPanel.add(JLabel(i18n("Designer.Tasks.ImportTag.CollisionPolicy")), "wrap")
        accessoryPanel.add(policyBox, "wrap")
        fc.accessory = accessoryPanel
    }
}
