/*
 * Represents a staged tag in the creator tree and reads and writes its configuration through the
 * staging source, keyed by its current tag path. A config update validates the new name and asks
 * before overwriting a sibling with the same name. It then writes the change, refreshes the node
 * and may reload the parent. Child changes are accepted only for folder tags. The parent is
 * reloaded when staged children disappear after a load.
 */
package com.garvozo.ignition.designer.tags.tree.node.staging

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode.NodeWrapper
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.config.BoundPropertySetDiff
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.tree.node.TagConfigResult
import com.garvozo.ignition.designer.tags.tree.node.TagSource
import com.garvozo.ignition.designer.tags.util.TagUtilities
import kotlin.sequences.asSequence
import kotlin.sequences.mapNotNull
import kotlin.sequences.toSet

class StagedNode(
    session: TagCreatorSession,
    info: NodeBrowseInfo,
    private val stagingSource: TagSource,
    parent: BrowseTreeNode
): StagingNode(session, info, stagingSource, parent) {

    override val monitorTypes: Boolean = true

    override fun getTagPath(): TagPath {
        // The path is this node's name appended to the parent's path, so renaming the node or the
        // parent changes the path. Without a parent or a parent path, it falls back to the base
        // path.
        return parent?.tagPath?.let { parentPath ->
            BasicTagPath.append(parentPath, name)
        } ?: super.getTagPath()
    }

    suspend fun getConfig(): TagConfigResult {
        return stagingSource.getConfig(tagPath)
    }

    suspend fun updatedConfig(config: BoundPropertySetDiff) {
        // If the diff carries no Name, the current name is kept and validated.
        val newName = config.get(WellKnownTagProps.Name) ?: name
        if (!TagUtilities.isValidName(newName)) {
            ErrorUtil.showError("Invalid tag name.")
            return
        }

        var overwrite = false
        // The collision check runs only on an actual rename. A declined or dismissed dialog (null)
        // aborts before anything is written.
        if (name != newName && nameAlreadyExist(newName)) {
            overwrite = ErrorUtil.showConfirm(
                BundleUtil.i18n("Designer.Panels.TagCreator.OverwriteWarning.Question"),
                BundleUtil.i18n("Designer.Panels.TagCreator.OverwriteWarning.Title")
            ) ?: false

            if (!overwrite) {
                // Early exit
                return
            }
        }

        // Written under the old path, since refreshInfo below applies the new name afterwards.
        stagingSource.updateConfig(tagPath, config)

        // Captured before refreshInfo, which may change the warning state.
        val warning = warning != null
        refreshInfo(true, config.get(WellKnownTagProps.Name))

        // The parent is reloaded so the tree reflects a cleared warning or a replaced sibling.
        if (warning || overwrite) {
            parent?.reload()
        }
    }

    private fun nameAlreadyExist(name: String): Boolean {
        // Builds the set of names from all of the parent's children, including this node, and
        // casts each child to StagingNode. With no parent the set is empty.
        val existingNames = parent?.children()?.asSequence()?.mapNotNull { (it as StagingNode).name }?.toSet()
            ?: emptySet()
        return existingNames.contains(name)
    }

    // StagedNodes may only have children if they are folders
    override fun addChildNode(node: BrowseTreeNode) {
        // For non-folder tags the call is silently ignored.
        if (tagType == TagObjectType.Folder) {
            super.addChildNode(node)
        }
    }

    // StagedNodes may only have children if they are folders
    override fun removeChildren(nodes: List<BrowseTreeNode>) {
        if (tagType == TagObjectType.Folder) {
            super.removeChildren(nodes)
        }
    }

    // If staged children were present before loading and none are left afterwards, reload the parent.
    override fun loadDone(nodeList: List<BrowseTreeNode>?, nodeMap: Map<String, NodeWrapper>?) {
        // Reads the list held before the load, because super.loadDone replaces it.
        val hasStagedChildren = this.nodeList?.any { it is StagedNode }  ?: false
        super.loadDone(nodeList, nodeMap)

        // A null new list counts as no change and does not trigger a reload.
        if (hasStagedChildren && nodeList?.none { it is StagedNode } == true) {
            parent?.reload()
        }
    }
}
