/*
 * Builds a new UDT type definition from the tag browser selection and passes it to the tag editor
 * for creation. actionPerformed chooses the type's path, then fetches configurations for the
 * selected paths whose parents are not also selected. It copies them as children of a fresh
 * UdtType configuration. The private helpers then drop unselected folder contents, regroup
 * children under their nearest copied ancestor, re-root the children under the type path and
 * rename clashing siblings. Any exception is shown in an error dialog, and no type is created.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.common.util.NameUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import javax.swing.JOptionPane

class CreateUDTFromSelectionAction(frame: TagBrowserFrame, support: PropertyChangeSupport) : TagAction(
    frame.context as DesignerContext,
    BundleUtil.i18n("Actions.CreateDataType.Name"),
    VectorIcons.get("create-udt-instance"),
    support
) {
    override fun actionPerformed(e: ActionEvent) {
        // A null tree or no selection gives an empty list, so the action does nothing.
        val selectedNodes = tree?.selectionPaths?.map { it.lastPathComponent as BrowseTreeNode } ?: emptyList()
        if (selectedNodes.isEmpty()) {
            return
        }

        // True only for exactly one selected folder; the folder's children become the type's
        // members, while the folder itself is not added.
        val selectedFolder = selectedNodes.size == 1 && selectedNodes.first().tagType == TagObjectType.Folder
        val paths = selectedNodes.map { it.tagPath }
        val pathSet = paths.toSet()
        val selectedSamePath = selectedSamePath(paths, pathSet)

        val firstPath = selectedNodes.first().tagPath

        // Selecting folder "Tanks" gives the path ["_types_", "Tanks"] with an empty source; the
        // default keeps the first node's source.
        val parentPath = if (selectedFolder) {
            BasicTagPath("", listOf("_types_", firstPath.lastPathComponent))
        } else {
            selectedSamePath ?: BasicTagPath(firstPath.source, listOf("_types_", "New Type"))
        }

        try {
            // See if we've selected any top level folders, in this case we want to make sure we don't create duplicates
            val pathsNoDuplicate =
                removeDuplicates(pathSet, paths)
            // Waits at most 5000 ms; a timeout or a failed lookup throws into the catch below.
            val configs = context.tagManager.getTagConfigsAsync(pathsNoDuplicate, true, true)
                .get(5000L, TimeUnit.MILLISECONDS)

            val configuration = BasicTagConfiguration.createNew(parentPath)

            // Each returned configuration is paired with the path at the same position in
            // pathsNoDuplicate.
            val pathsNoDuplicateIterator = pathsNoDuplicate.iterator()

            configuration[WellKnownTagProps.TagType] = TagObjectType.UdtType
            if (selectedFolder) {
                for (config in configs) {
                    val basePath = pathsNoDuplicateIterator.next()

                    for (childConfig in config.children) {
                        // Child paths are rebuilt from the requested path and child name, so they
                        // can be compared with the selected paths.
                        childConfig.path = basePath.getChildPath(childConfig.name)
                        configuration.addChild(childConfig)
                    }
                }
            } else if (selectedSamePath != null) {
                // the selection shares a common root: add its selected children, and prune non-selected paths
                for (config in configs) {
                    val basePath = pathsNoDuplicateIterator.next()

                    for (childConfig in config.children) {
                        childConfig.path = basePath.getChildPath(childConfig.name)
                        // Only children that were themselves selected are kept, each pruned the
                        // same way below.
                        if (pathSet.contains(childConfig.path)) {
                            configuration.addChild(childConfig)
                            pruneUnselected(childConfig.path, childConfig, pathSet)
                        }
                    }
                }
            } else {
                // simple case, add all our selected objects to the structure
                configs.forEach(configuration::addChild)
                // prune children of child folders to only have selected tags included in the final structure
                configuration.children.forEach { pruneUnselected(it.path, it, pathSet) }
                // use the nearest parent as the base for any children that got moved
                moveToNearestParentFolder(configuration)
            }

            val udtStructure = configuration
            // update children path
            udtStructure.children.forEach { it.path = parentPath.getChildPath(it.name) }
            validateNames(udtStructure.children)
            context.tagEditor.createTag(udtStructure)
        } catch (ex: Exception) {
            // failures abandon the type creation and are reported to the user
            JOptionPane.showMessageDialog(
                tree,
                ex.message ?: ex.toString(),
                BundleUtil.i18n("Actions.CreateDataType.Name"),
                JOptionPane.ERROR_MESSAGE
            )
        }
    }

    /**
     * Non-null only when every path but the shortest has a selected parent. For A, A/B and A/C the
     * parents are both A, giving ["_types_", "A"]. Two paths of equal shortest length give null,
     * because the second one's parent is not selected.
     */
    private fun selectedSamePath(paths: List<TagPath>, selectedPaths: Set<TagPath>): TagPath? {
        if (paths.size < 2) return null
        val sortedPaths = paths.sortedBy { it.pathLength }
        val root = sortedPaths[0]
        for (i in 1 until sortedPaths.size) {
            if (!selectedPaths.contains(sortedPaths[i].parentPath)) return null
        }
        return BasicTagPath("", listOf("_types_", root.lastPathComponent))
    }

    /**
     * Drops a path whose direct parent is also selected, since its configuration arrives as a
     * child of that parent. For A and A/B, only A is kept.
     */
    private fun removeDuplicates(pathSet: Set<TagPath>, paths: List<TagPath>): List<TagPath> {
        val goodPaths = mutableListOf<TagPath>()
        for (current in paths) {
            if (!pathSet.contains(current.parentPath)) goodPaths.add(current)
        }
        return goodPaths
    }

    /**
     * Only folders are pruned. If at least one child is in the selection, every unselected child
     * is removed. If none are selected, the whole folder is kept. The method then recurses into
     * the remaining children.
     */
    private fun pruneUnselected(path: TagPath, config: TagConfiguration, selectedPaths: Set<TagPath>) {
        if (config.type == TagObjectType.Folder) {
            // don't prune any possible children of this folder if none of its children were selected
            var selectedSub = false
            val toRemove = mutableListOf<TagConfiguration>()

            config.children.forEach {
                val childPath = BasicTagPath.append(path, it.name)
                if (selectedPaths.contains(childPath)) {
                    selectedSub = true
                } else {
                    toRemove.add(it)
                }
            }

            if (selectedSub) {
                config.children.removeAll(toRemove)
            }

            config.children.forEach {
                pruneUnselected(
                    BasicTagPath.append(path, it.name),
                    it,
                    selectedPaths
                )
            }
        }
    }

    /**
     * Walks each top-level child's path from the new configuration down by name. When a component
     * is missing below an ancestor that was found, the child moves under that ancestor and its
     * path becomes its bare name. For A and A/B/C, "A" matches but "B" does not, so C moves into
     * A. A child whose first component is missing stays where it is.
     */
    private fun moveToNearestParentFolder(config: TagConfiguration) {
        val childIterator = config.children.listIterator()

        while (childIterator.hasNext()) {
            val child = childIterator.next()
            var lastParent = config

            for (pathIndex in 0 until child.path.pathLength) {
                val pathComponent = child.path.getPathComponent(pathIndex)
                val newParent = childByName(lastParent, pathComponent)

                if (newParent == null) {
                    // we probably skipped creating some parents
                    if (lastParent != config) {
                        // we skipped creating a parent, move this to the config child and rebuild path
                        lastParent.addChild(child)
                        child.path = BasicTagPath("", listOf(child.name))
                        // The removal goes through the iterator, so the top-level list can shrink
                        // while it is being looped over.
                        childIterator.remove()
                    }

                    break
                }

                lastParent = newParent

                // Reaching the child itself means it is already correctly placed.
                if (lastParent == child) break
            }
        }
    }

    private fun childByName(parent: TagConfiguration, name: String): TagConfiguration? {
        return parent.children.firstOrNull { it.name == name }
    }

    /**
     * Disabled for a zero-length path and for any path TagConstants.isTypePath accepts.
     */
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        val nodePath = node?.tagPath
        return (nodePath == null || nodePath.pathLength != 0) && !TagConstants.isTypePath(nodePath)
    }

    /**
     * Names are checked per sibling list, since each recursive call starts a new set. A second
     * "Pump" gets a name from NameUtil.nextName that is not yet taken. Its path is then rebuilt
     * under the same parent.
     */
    private fun validateNames(configs: List<TagConfiguration>) {
        val seenNames = LinkedHashSet<String>()

        for (config in configs) {
            var name = config.name
            if (!seenNames.add(name)) {
                name = NameUtil.nextName(config.name, seenNames::contains)
                config.name = name
                config.path = BasicTagPath.append(config.path.parentPath, name)
                seenNames.add(name)
            }

            validateNames(config.children)
        }
    }
}
