/*
 * Exports the selected tags to a file the user picks. Ordinary tags go out as JSON or XML, but if
 * any selected path comes from the client source the export is XML only. The action first checks
 * that every selected node shares one parent folder, then picks the file name and extension
 * defaults, and passes an ExportTaskFactory to FileUtil.saveToFile, which writes the file.
 * Exceptions thrown along the way are shown in an error dialog and are not rethrown.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.util.FileUtil
import java.awt.Component
import java.awt.Window
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport
import javax.swing.Action
import javax.swing.SwingUtilities

class ExportAction(frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(
        context = frame.context,
        name = BundleUtil.i18n("Actions.ExportTag.Name"),
        icon = VectorIcons.get("export"),
        support = support
    ) {
    init {
        putValue(ACTION_COMMAND_KEY, "export-tags-command")
        BundleUtil.i18n("Actions.ExportTag.Desc").let {
            putValue(Action.SHORT_DESCRIPTION, it)
            putValue(Action.LONG_DESCRIPTION, it)
        }
    }

    /**
     * Depends only on the provider node, not the node passed in: it needs create rights and at
     * least one child.
     */
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        return providerNode?.editRights?.canCreate() == true &&
            (providerNode?.childCount ?: 0) > 0
    }

    override fun actionPerformed(e: ActionEvent?) {
        // A multi-selection takes precedence over the single node, and with neither the list is
        // empty.
        val selNodes = when {
            nodes.isNotEmpty() -> nodes.toList()
            node != null -> listOf(node!!)
            else -> emptyList()
        }

        // Each node is compared with the first node's parent. For example, a/x and a/y pass, while
        // a/x and b/y stop the export with an error.
        var foundDifferentParent = false
        val parentPath = selNodes[0].tagPath.parentPath
        for (node in selNodes) {
            if (node.tagPath.parentPath != parentPath) {
                foundDifferentParent = true
                break
            }
        }

        if (foundDifferentParent) {
            ErrorUtil.showError(BundleUtil.i18n("Designer.Tasks.Export.Tags.MultiSelectionError"))
            return
        }

        val paths = selectedTagPaths
        try {
            val clientExport: Boolean = paths.any { it.source == "client" }
            val filename: String
            val extensionList: String
            val forcedDefaultExtension: String
            val description: String
            if (clientExport) {
                // Client tags are only exported as XML
                filename = "client-tags.xml"
                forcedDefaultExtension = "xml"
                extensionList = "xml"
                description = "Tag XML"
            } else {
                extensionList = "json,xml"
                forcedDefaultExtension = "json"
                filename = "tags.json"
                description = "Tag JSON or XML"
            }

            // The window holding the tree is the dialog parent. A true result shows a finished
            // message, and a false result shows nothing.
            val writeSuccess = FileUtil.saveToFile(
                SwingUtilities.getAncestorOfClass(Window::class.java, tree) as Component,
                filename,
                extensionList,
                forcedDefaultExtension,
                description,
                ExportTaskFactory(context, paths, clientExport),
            )

            if (writeSuccess) {
                ErrorUtil.showInfo("Tag export finished.", "Export Finished")
            }
        } catch (ex: Exception) {
            ErrorUtil.showError(ex)
        }
    }
}
