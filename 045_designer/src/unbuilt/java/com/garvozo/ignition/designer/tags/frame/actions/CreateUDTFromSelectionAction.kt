/*
 * Builds a new data type definition from the tags selected in the browse tree and opens it in the
 * designer's tag editor. The configurations for the selected paths are fetched asynchronously and
 * merged. A single selected folder is then unpacked into its children; any other selection is
 * added whole as members of the new type.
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
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport
import java.util.concurrent.TimeUnit

class CreateUDTFromSelectionAction(
    frame: TagBrowserFrame,
    support: PropertyChangeSupport,
) : TagAction(
    frame.context,
    BundleUtil.i18n("Actions.CreateDataType.Name"),
    VectorIcons.get("create-udt-instance"),
    support,
) {
    override fun actionPerformed(e: ActionEvent) {
        val tree = tree ?: return

        // The last component of each selected tree path is taken as a browse node. A null
        // selection gives an empty list, so the action returns.
        val selectedNodes = tree.selectionPaths.orEmpty()
            .map { it.lastPathComponent as BrowseTreeNode }

        if (selectedNodes.isEmpty()) {
            return
        }

        try {
            val paths = selectedNodes.map { it.tagPath }

            // Waits up to 10 seconds for the configurations; a timeout lands in the catch below
            // and is reported.
            val configs = TagConfigurationUtilities.mergePaths(
                context.tagManager.getTagConfigsAsync(paths, true, true)
                    .get(10000, TimeUnit.MILLISECONDS),
            )

            val newPaths = configs.map { it.path }

            // A single folder is handled differently: its name becomes the type name, and its
            // children, not the folder itself, become the members. Example: one folder Pumps gives
            // the path _types_/Pumps under the same source, while two tags give _types_/New Type.
            val selectedFolder = newPaths.size == 1 && configs.first().type == TagObjectType.Folder

            val initialPath = if (selectedFolder) {
                BasicTagPath(newPaths.first().source, listOf("_types_", newPaths.first().itemName))
            } else {
                // If merging yields no configurations, first() throws, and the catch below shows
                // the error.
                BasicTagPath(newPaths.first().source, listOf("_types_", "New Type"))
            }

            val udtStructure = BasicTagConfiguration.createNew(initialPath).apply {
                set(WellKnownTagProps.TagType, TagObjectType.UdtType)

                if (selectedFolder) {
                    configs.forEach { config ->
                        config.getChildren().forEach { addChild(it) }
                    }
                } else {
                    configs.forEach { addChild(it) }
                }
            }

            // The members are given new paths under the new type, so they no longer point at their
            // original locations.
            udtStructure.children.forEach {
                it.path = initialPath.getChildPath(it.name)
            }

            context.tagEditor.createTag(udtStructure)
        } catch (e: Exception) {
            // Failures while building the new type are reported to the user.
            ErrorUtil.showError(e)
        }
    }

    /**
     * Enabled for nodes whose path is non-empty and lies outside the type definitions.
     */
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        val nodePath = node?.tagPath
        return nodePath?.pathLength != 0 &&
            !TagConstants.isTypePath(nodePath)
    }
}
