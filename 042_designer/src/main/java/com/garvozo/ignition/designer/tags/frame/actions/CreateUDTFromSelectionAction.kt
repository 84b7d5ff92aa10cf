/*
 * Builds a new UDT definition from the tags selected in the browser. It fetches their
 * configurations, merges them, places the result under "_types_" in the same source and passes it
 * to the tag editor to create. A lone selected folder names the type and contributes its children,
 * while any other selection becomes the children of "New Type". Every failure is shown to the user
 * as an error.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.TagConfigurationUtilities
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport
import java.util.concurrent.TimeUnit

class CreateUDTFromSelectionAction(frame: TagBrowserFrame, support: PropertyChangeSupport) : TagAction(
    context = frame.context as DesignerContext,
    name = BundleUtil.i18n("Actions.CreateDataType.Name"),
    icon = VectorIcons.get("create-udt-instance"),
    support = support
) {

    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        val nodePath = node?.tagPath
        // For a non-null path, the action needs at least one path element and a path that is not a
        // type path.
        return nodePath?.pathLength != 0 && !TagConstants.isTypePath(nodePath)
    }

    override fun actionPerformed(e: ActionEvent) {
        val tree = tree
        // Reads the tree's selection paths directly; without a tree or a selection the action does
        // nothing.
        val nodes = tree?.selectionPaths?.map { it.lastPathComponent as BrowseTreeNode } ?: return

        if (nodes.isEmpty()) {
            return
        }

        try {
            val paths = nodes.map { it.tagPath }
            // Blocks for at most 10,000 ms; a timeout or a failed fetch throws into the catch
            // below.
            val configs = context.tagManager
                .getTagConfigsAsync(paths, true, true)
                .get(10_000, TimeUnit.MILLISECONDS)

            val merged = TagConfigurationUtilities.mergePaths(configs)
            val newPaths = merged.map { it.path }

            // If merging yields nothing, first() throws and the error is shown. For example,
            // selecting only the folder Motors gives the path _types_/Motors, while selecting two
            // tags gives _types_/New Type.
            val initialPath = if (newPaths.size == 1 && merged.first().type == TagObjectType.Folder) {
                // A single selected folder becomes the base of the new UDT and gives it its name
                BasicTagPath(newPaths.first().source, listOf("_types_", newPaths.first().itemName))
            } else {
                BasicTagPath(newPaths.first().source, listOf("_types_", "New Type"))
            }

            val udtStructure = BasicTagConfiguration.createNew(initialPath)
                .apply { this[WellKnownTagProps.TagType] = TagObjectType.UdtType }.also { udtBuilder ->
                    if (newPaths.size == 1 && merged.first().type == TagObjectType.Folder) {
                        merged.forEach { selectedConfig ->
                            selectedConfig.children.forEach { udtBuilder.addChild(it) }
                        }
                    } else {
                        merged.forEach { udtBuilder.addChild(it) }
                    }
                }

            // Only the top-level children get new paths; for example, the child Speed becomes
            // _types_/Motors/Speed.
            udtStructure.children.forEach { it.path = initialPath.getChildPath(it.name) }

            context.tagEditor.createTag(udtStructure)
        } catch (e: Exception) {
            // Any failure leaves the UDT uncreated and is reported to the user
            ErrorUtil.showError(e)
        }
    }
}
