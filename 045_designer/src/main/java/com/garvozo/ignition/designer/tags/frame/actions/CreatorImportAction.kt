/*
 * Lets the user pick a tag export file (JSON, XML or CSV) and a collision policy, then imports it
 * into the selected folder, or into the parent folder when a tag is selected. actionPerformed
 * works out the target path from the current selection and shows a file chooser with a policy
 * combo box beside it. It then checks that the chosen file can be read and passes it to a
 * CreatorTagImportTask, which runs under the client progress manager. Whether the action is
 * enabled depends only on the provider node's create rights, not on the node passed in.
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
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport
import java.io.File

import javax.swing.Action
import javax.swing.JComboBox
import javax.swing.JFileChooser

class CreatorImportAction internal constructor(
    private val frame: TagBrowserFrame,
    support: PropertyChangeSupport,
) : TagAction(
    context = frame.context as DesignerContext,
    name = BundleUtil.i18n("Actions.ImportTag.Creator.Name"),
    icon = VectorIcons.get("import"),
    support = support,
) {

    init {
        putValue(Action.SHORT_DESCRIPTION, BundleUtil.i18n("Actions.ImportTag.Creator.Name"))
    }

    /**
     * The action is enabled only when the provider node exists and its edit rights allow creation.
     * A missing provider or missing rights gives false, and the node argument is ignored.
     */
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        return providerNode?.editRights?.canCreate() ?: false
    }

    override fun actionPerformed(e: ActionEvent?) {
        // If node's not a folder, get the parent path. Otherwise import into this folder.
        val selectedNode = node
        // With no selected node or no tag path, the action returns before any dialog appears. A
        // selected tag whose parent folder is F imports into F, and a selected folder F imports
        // into F itself.
        val path = selectedNode?.tagPath?.let { path ->
            if (selectedNode.info?.objectType != TagObjectType.Folder)
                path.parentPath
            else
                path
        } ?: return

        val filters = arrayOf("JSON", "XML", "CSV")
        // The chooser only offers the three listed extensions.
        val chooser = ClientFileUtilities.getChooser(JFileChooser.OPEN_DIALOG, "Tag Export File", *filters)
        // The combo box is built, defaulted to Abort and shown as the chooser's accessory,
        // so the user can pick the collision policy.
        val policyBox = JComboBox(CollisionPolicy.values())
        policyBox.apply {
            toolTipText = BundleUtil.i18n("Designer.Tasks.ImportTag.CollisionPolicy.Descr")
            selectedItem = CollisionPolicy.Abort
        }
        chooser.accessory = policyBox

        // The tree is the dialog's parent component. Any result other than approval leaves f null,
        // so nothing is imported.
        val ret = chooser.showOpenDialog(tree)
        val f = if (ret == JFileChooser.APPROVE_OPTION) chooser.selectedFile.path else null

        if (f != null) {
            val sourceFile = File(f)
            // A missing or unreadable file stops here with an error dialog and never reaches the
            // import task.
            if (!sourceFile.exists() || !sourceFile.canRead()) {
                ErrorUtil.showError(BundleUtil.i18n("exceptions.CannotReadFile"))
                return
            }
            // The policy is read after the dialog closes, so it is the user's final choice.
            val collisionPolicy = policyBox.selectedItem as CollisionPolicy
            val task = CreatorTagImportTask(context, frame, sourceFile, path, collisionPolicy)
            // The import itself runs as a progress-managed task rather than inside this call.
            ClientProgressManager.getInstance().runTask(task)
        }
    }
}
