/*
 * Represents a tag added in the tag creator's staging source. Its path comes from its parent, and
 * its config is read and written through the staging source. Only folder types accept child
 * changes. updatedConfig checks the new name, asks before overwriting a sibling with the same
 * name, writes the config and refreshes the node. loadDone reloads the parent when a load leaves
 * no staged children.
 */
package com.garvozo.ignition.designer.tags.tree.node.staging

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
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

/**
 * Represents a [BrowseTreeNode] that was added to the Tag source.
 */
class StagedNode(
    session: TagCreatorSession,
    info: NodeBrowseInfo,
    private val stagingSource: TagSource,
    parent: BrowseTreeNode
) : StagingNode(session, info, stagingSource, parent) {
    override val monitorTypes: Boolean
        get() = true

    /**
     * The path is the parent's path with this node's name appended, e.g. parent "a/b" and name "c"
     * give "a/b/c". It falls back to the inherited path when there is no parent or the parent has
     * no path.
     */
    override fun getTagPath(): TagPath =
        parent?.tagPath?.let { BasicTagPath.append(it, name) } ?: super.getTagPath()

    /**
     * Retrieves the staged tag config.
     */
    suspend fun getConfig(): TagConfigResult = stagingSource.getConfig(tagPath)

    /**
     * Applies the new config to the staged tag.
     *
     * @param config new config to be applied.
     */
    suspend fun updatedConfig(config: BoundPropertySetDiff) {
        // When the diff carries no Name, the current name is kept, so validation passes on the
        // existing name and no duplicate check is run.
        val newName = config[WellKnownTagProps.Name] ?: name

        if (!TagUtilities.isValidName(newName)) {
            ErrorUtil.showError("Invalid tag name.")
            return
        }

        var hadExistingTag = false

        // The duplicate check runs only on a rename. It compares the new name against every
        // sibling's name, and a null answer from the confirm dialog counts as declining.
        if (name != newName && nameAlreadyExist(newName)) {
            val shouldOverwrite = ErrorUtil.showConfirm(
                BundleUtil.i18n(
                    "Designer.Panels.TagCreator.OverwriteWarning.Question"
                ),
                BundleUtil.i18n("Designer.Panels.TagCreator.OverwriteWarning.Title")
            ) ?: false
            if (!shouldOverwrite) {
                return
            }

            hadExistingTag = true
        }

        stagingSource.updateConfig(tagPath, config)

        // This is captured before refreshInfo so that the warning state from before the update
        // decides the parent reload.
        val hadWarning = warning != null
        refreshInfo(true, config[WellKnownTagProps.Name])

        if (hadWarning || hadExistingTag) {
            // a previous warning or an overwritten sibling changes the parent's children, so the parent reloads
            parent?.reload()
        }
    }

    private fun nameAlreadyExist(name: String): Boolean {
        // Siblings with a null name are skipped, and a parent with no children yields false.
        return parent?.children()?.asSequence()?.mapNotNull { (it as StagingNode).name }
            ?.toSet()?.contains(name) ?: false
    }

    override fun addChildNode(node: BrowseTreeNode) {
        //only staged folders can have children
        if (tagType == TagObjectType.Folder) {
            super.addChildNode(node)
        }
    }

    override fun removeChildren(nodes: List<BrowseTreeNode>) {
        //only staged folders can have children
        if (tagType == TagObjectType.Folder) {
            super.removeChildren(nodes)
        }
    }

    override fun loadDone(nodeList: List<BrowseTreeNode>?, nodeMap: Map<String, AbstractBrowseNode.NodeWrapper>?) {
        // This checks the previous child list before super.loadDone replaces it. The parent
        // reloads only when staged children were present and the new list has none of them.
        val hadStaged = this.nodeList?.any { it is StagedNode } == true

        super.loadDone(nodeList, nodeMap)

        //if this node no longer has staged children, reload the parent
        if (hadStaged && nodeList?.none { it is StagedNode } == true) {
            parent?.reload()
        }
    }

}
