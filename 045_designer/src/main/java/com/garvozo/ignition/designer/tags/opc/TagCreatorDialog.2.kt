package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.opc.BrowseElement
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.common.util.NameUtil
import com.garvozo.ignition.common.util.NameUtil.NameValidator
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode
import com.garvozo.ignition.designer.tags.tree.AbstractStagingNode
import com.garvozo.ignition.designer.tags.tree.RootStagingNode
import com.garvozo.ignition.designer.tags.tree.StagingNode
import com.garvozo.ignition.designer.tags.tree.StagingTree
import com.garvozo.ignition.designer.tags.util.TagUtilities
import com.jidesoft.swing.JideButton
import javax.swing.AbstractAction
import javax.swing.Action

private const val TREE = 0
private const val PROPS = 1
private const val CUSTOM = 2

internal val logger: LoggerEx = LoggerEx.newBuilder().build("tags.creator")

/**
 * The action's name moves to the tooltip and the text is blanked, so the button shows only its
 * icon; it also never takes keyboard focus.
 */
internal fun AbstractAction.toButton(): JideButton = JideButton(this).apply {
    this.toolTipText = this@toButton.getValue(Action.NAME) as? String
    this.isFocusable = false
    this.text = ""
}

/**
 * Walks up from the node through its staging ancestors and returns the nearest one typed Folder,
 * which may be the node itself. Returns null for a null node, for a node that is not a staging
 * node, or when no ancestor is a folder.
 */
internal fun getFolderNode(node: BrowseTreeNode?): AbstractStagingNode? = when (node) {
    null -> null
    else -> generateSequence(node as? AbstractStagingNode) { (it.parent as? AbstractStagingNode) }.find { it.tagType == TagObjectType.Folder }
}

/**
 * Adds the new tag under the folder nearest the selection, or under the tree root when nothing
 * suitable is selected.
 */
internal fun TagCreatorDialog.addTagWithType(tagObjectType: TagObjectType, udtName: String? = null) {
    // Check what is currently selected
    val folderNode =
            getFolderNode(tree.lastSelectedPathComponent as? BrowseTreeNode)
                    ?: tree.root
    // Get a view of the current siblings of the added node
    val siblings = folderNode
            .apply(AbstractStagingNode::blockLoad)

    // Create the new tag
    TagUtilities.createNewTag(
            this,
            folderNode.tagPath,
            TagTypeDescriptor(tagObjectType, udtName, null),
            object : NameValidator {
                // Checks against the folder after blockLoad, so names already present on the
                // folder are caught before the new tag is made.
                override fun nameExists(n: String): Boolean {
                    return siblings.hasChild(n)
                }
            })?.let { tag ->
        // Wrap the tag in a node
        val tagNode = StagingNode(BasicTagConfigurationModel(tag.path, tag, null, false, true, tag.type), folderNode)

        // Update the model
        addChange(tagNode)
        // The change is recorded before the node is attached, and updateChanges runs only once
        // both are done.
        siblings.addChildNode(tagNode)
        updateChanges()
    }
}

internal fun OPCTreeNode.toStagingNode(folderNode: BrowseTreeNode, validator: NameValidator): StagingNode =
        browseElement.toStagingNode(folderNode, validator)

internal fun BrowseElement.toStagingNode(folderNode: BrowseTreeNode, validator: NameValidator): StagingNode {
    // The name is sanitized first and then made unique against the validator, so a clash produces
    // the next free name rather than a failure.
    val validName = com.garvozo.ignition.common.tags.TagUtilities.sanitizeName(itemName)
            .let { NameUtil.nextName(it, validator) }
    // A folder element becomes an empty Folder configuration at the child path; any other element
    // is converted through toTagConfig.
    return if (opcItemType.isFolder()) {
        val c = BasicTagConfiguration
                .createNew(folderNode.tagPath.getChildPath(validName))
                .apply {
                    type = TagObjectType.Folder
                }
        val thisNode = StagingNode(BasicTagConfigurationModel(c.path, c, null, false, true, c.type), folderNode)
        thisNode
    } else {
        toTagConfig(folderNode.tagPath, validName).let {
            StagingNode(BasicTagConfigurationModel(it.path, it, null, false, true, it.type), folderNode)
        }
    }
}

/**
 * Casts without checking, so this throws if the model root is not a RootStagingNode.
 */
val StagingTree.root: RootStagingNode get() = (tagModel.root as RootStagingNode)

internal fun BrowseTreeNode.doesNotHaveChild(name: String) = !hasChild(name)
