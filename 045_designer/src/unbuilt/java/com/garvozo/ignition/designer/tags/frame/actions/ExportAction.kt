/*
 * Exports the selected tags to a file the user chooses. actionPerformed collects the selected
 * nodes, or the single current node, and requires that all of them share one parent path. If any
 * selected path has the "client" source, the export is XML only; otherwise it defaults to JSON and
 * also allows XML. FileUtil.saveToFile then writes the file through an ExportTaskFactory built
 * from the selected tag paths. Success shows an info dialog, and any exception shows an error
 * dialog.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.util.FileUtil

import java.awt.Window
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

import javax.swing.Action
import javax.swing.SwingUtilities

class ExportAction internal constructor(
    frame: TagBrowserFrame,
    support: PropertyChangeSupport
) : TagAction(
    context = frame.context as DesignerContext,
    name = BundleUtil.i18n("Actions.ExportTag.Name"),
    icon = VectorIcons.get("export"),
    changeSupport = support
) {
    init {
        putValue(Action.ACTION_COMMAND_KEY, "export-tags-command")
        val desc = BundleUtil.i18n("Actions.ExportTag.Desc")
        putValue(Action.SHORT_DESCRIPTION, desc)
        putValue(Action.LONG_DESCRIPTION, desc)
    }

    /**
     * The action is enabled only when the provider node grants create rights and has at least one
     * child. A null provider gives false, and the node argument is not used.
     */
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {

        return providerNode?.editRights?.canCreate() == true && (providerNode?.childCount ?: 0) > 0
    }

    override fun actionPerformed(e: ActionEvent?) {
        // A multi-selection takes priority; otherwise the single current node is used.
        val nodes = if (this.nodes.isNotEmpty()) {
            this.nodes.toList()
        } else {
            node?.let { listOf(it) } ?: emptyList()
        }
        val pp0 = nodes[0].tagPath.parentPath

        // Selecting a tag in folder F and another in folder G shows the multi-selection error, and
        // nothing is exported.
        if (nodes.any { it.tagPath.parentPath != pp0 }) {
            ErrorUtil.showError(BundleUtil.i18n("Designer.Tasks.Export.Tags.MultiSelectionError"))
            return
        }

        val tagPaths = selectedTagPaths

        try {
            // Client tags are exported as XML, all other tags as JSON or XML
            val clientExport = tagPaths.any { it.source == "client" }
            val filename: String
            val extensionList: String
            val forcedDefaultExtension: String
            val description: String
            if (clientExport) {
                filename = CLIENT_FILENAME
                forcedDefaultExtension = XML_FILE
                extensionList = XML_FILE
                description = TAG_XML
            } else {
                filename = REGULAR_FILENAME
                forcedDefaultExtension = JSON_FILE
                extensionList = "$JSON_FILE,$XML_FILE"
                description = TAG_JSON
            }

            // The save dialog is parented to the window that holds the tree. When saveToFile
            // returns false, no message is shown.
            val success = FileUtil.saveToFile(
                SwingUtilities.getAncestorOfClass(Window::class.java, tree),
                filename,
                extensionList,
                forcedDefaultExtension,
                description,
                ExportTaskFactory(context, tagPaths, clientExport)
            )

            if (success) {
                ErrorUtil.showInfo("Tag export finished.", "Export Finished")
            }
        } catch (ex: Exception) {
            ErrorUtil.showError(ex)
        }
    }

    /**
     * The file names are built from the extension constants, so "client-tags.xml" and "tags.json"
     * always match the forced default extension.
     */
    companion object {
        private const val XML_FILE = "xml"
        private const val JSON_FILE = "json"
        private const val CLIENT_FILENAME = "client-tags.$XML_FILE"
        private const val REGULAR_FILENAME = "tags.$JSON_FILE"
        private const val TAG_JSON = "Tag JSON or XML"
        private const val TAG_XML = "Tag XML"
    }
}
