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

class CreateUDTFromSelectionAction(frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(
        frame.context as DesignerContext,
        BundleUtil.i18n("Actions.CreateDataType.Name"),
        VectorIcons["create-udt-instance"],
        support,
    ) {
    override fun actionPerformed(e: ActionEvent) {
        val selectedNodes = tree?.selectionPaths?.map { it.lastPathComponent as BrowseTreeNode } ?: emptyList()

        // An empty selection leaves configs empty, and first() below would throw, so return early.
        if (selectedNodes.isEmpty()) return

        // The config fetch waits at most 10 seconds; a timeout, like any other exception here,
        // ends the action, creates nothing and is reported.
        try {
            // Get the configuration for each potentially "mixed" selection
            val configs = TagConfigurationUtilities.mergePaths(
                context.tagManager.getTagConfigsAsync(
                    selectedNodes.map { it.tagPath },
                    true,
                    true,
                ).get(10000L, TimeUnit.MILLISECONDS),
            )
            val newPaths = configs.map { it.path }
            // A single selected folder becomes the template: the type takes the folder's name and
            // its children become members. Any other selection yields a type named "New Type".
            val selectedFolder = (newPaths.size == 1) && (configs.first().type == TagObjectType.Folder)
            val initialPath = if (selectedFolder) {
                // The new type goes under the _types_ folder of the first selected path's
                // provider.
                BasicTagPath(newPaths.first().source, listOf("_types_", newPaths.first().itemName))
            } else {
                BasicTagPath(newPaths.first().source, listOf("_types_", "New Type"))
            }

            // Create the new UDT; a single selected folder contributes its children as members
            val udtStructure = BasicTagConfiguration.createNew(initialPath).apply {
                set(WellKnownTagProps.TagType, TagObjectType.UdtType)
                if (selectedFolder) {
                    for (config in configs) {
                        for (child in config.children) {
                            addChild(child)
                        }
                    }
                } else {
                    for (config in configs) {
                        addChild(config)
                    }
                }
            }

            // Members keep the paths they came from until they are moved under the new type's path
            // here, before the tag is created.
            for (child in udtStructure.children) {
                // place each member under the new type's path
                child.path = initialPath.getChildPath(child.name)
            }

            context.tagEditor.createTag(udtStructure)
        } catch (e: Exception) {
            // failures are reported to the user
            ErrorUtil.showError(e)
        }
    }

    /**
     * A null node counts as enabled; only a provider root with a path length of 0 or a path inside
     * the types area disables the action.
     */
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        val nodePath = node?.tagPath

        // Disable on the root of a provider and inside a type folder
        return (nodePath == null || nodePath.pathLength != 0) &&
            !TagConstants.isTypePath(nodePath)
    }
}
