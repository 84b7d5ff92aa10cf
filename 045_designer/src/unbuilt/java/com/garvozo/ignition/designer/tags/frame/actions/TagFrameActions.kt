/*
 * Builds the tag browser's create and edit choices and helpers for picking where new tags go.
 * findViableParent walks up the tree to a node that can hold a given tag type. getCreateActions
 * turns a set of allowed type descriptors into menu entries, putting atomic tag types in a submenu
 * when there are several. canEdit and the TagPath source checks decide whether a node can be
 * edited, with system paths handled apart from the node's edit rights.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.util.Futures
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.currentTree
import com.garvozo.ignition.designer.tags.tree.TagFrameTree
import com.jidesoft.swing.JideMenu

import java.util.concurrent.CompletableFuture

/**
 * Walks up from [start] to the first node that can hold a new tag of the given type.
 * When [strict] is set, only the start node and its parent are checked.
 */
fun findViableParent(start: BrowseTreeNode?, type: TagTypeDescriptor, strict: Boolean): BrowseTreeNode? {
    var ret = start
    var oneParent = false

    while (ret != null) {
        if (canContainNewTags(ret.info.objectType)) {
            val allowed = ret.allowedNewObjectTypes
            // A null allowed list puts no limit on the node, so any container node accepts the
            // type.
            if ((allowed == null) || (allowed.any { it.objectType == type.objectType })) {
                return ret
            }
        }
        if (strict && oneParent) {
            return null
        }
        oneParent = true
        ret = ret.parent
    }

    // The loop only ends when ret is null, so this returns null after every ancestor has been
    // tried.
    return ret
}

/**
 * Atomic tags, UDT instances and UDT definitions are excluded; any other object type, such as a
 * folder, can hold new tags.
 */
private fun canContainNewTags(type: TagObjectType) =
    (type != TagObjectType.AtomicTag) && (type != TagObjectType.UdtInstance) && (type != TagObjectType.UdtType)


fun waitAndShowErrors(future: CompletableFuture<List<QualityCode>>) {
    // A null result shows nothing; otherwise each bad or error quality code gets its own error
    // message.
    Futures.getSafe(future)?.asSequence()?.filter(QualityCode::isBadOrError)
        ?.forEach {
            ErrorUtil.showError(it.toString())
        }
}

fun getCreateActions(frame: TagBrowserFrame, target: BrowseTreeNode?): List<Any> {
    val tree = frame.tabbedPanel.currentTree

    val actionList = mutableListOf<Any>()

    // The target's own allowed types win; if the target is null or has none, the provider's types
    // are used, then an empty set, which yields an empty list.
    val allowedTypes =
        target?.allowedNewObjectTypes ?: tree.providerProps?.allowedTypes ?: emptySet()

    if (allowedTypes.contains(TagTypeDescriptor.UDT_TYPE)) {
        actionList += NewUdtDefinitionAction(tree)
    }
    if (allowedTypes.contains(TagTypeDescriptor.FOLDER)) {
        actionList += NewFolderAction(tree)
    }
    if (allowedTypes.contains(TagTypeDescriptor.UDT_INST)) {
        actionList += frame.actions.udtInstanceMenu
    }

    // One atomic type gives a single top-level entry; two or more, for example Memory and OPC, are
    // grouped under one "new atomic" submenu in display-name order.
    val atomics = getAtomicTagActions(tree, allowedTypes)
    if (atomics.size == 1) {
        actionList += atomics[0]
    } else if (atomics.isNotEmpty()) {
        val menu = JideMenu(BundleUtil.i18n("Actions.NewAtomic.Name")).apply {
            icon = IconUtil.getRootIcon("tags/tag-new.png")
        }
        atomics.forEach { menu.add(it) }
        actionList += menu
    }

    return actionList
}

private fun getAtomicTagActions(tree: TagFrameTree, allowed: Set<TagTypeDescriptor>): List<NewTagAction> {
    // Sorting by display name keeps the menu order stable whatever order the set iterates in.
    return allowed.asSequence()
        .filter { it.objectType == TagObjectType.AtomicTag }
        .sortedBy(TagTypeDescriptor::getDisplayName)
        .map { atom -> NewTagAction(tree, BundleUtil.i18n("Actions.NewTag.Type", atom.toString()), atom) }
        .toList()
}

private val editableTypes = setOf(
    TagObjectType.AtomicTag,
    TagObjectType.UdtInstance,
    TagObjectType.UdtType,
)

fun canEdit(node: BrowseTreeNode?): Boolean {

    if (node == null) return false

    // System paths ignore edit rights: only those whose first component is "gateway",
    // case-insensitive, can be edited, and only for the editable object types.
    return if (node.tagPath.isSystem()) {
        node.tagPath.pathLength > 0 && node.tagPath.getPathComponent(0).equals("gateway", ignoreCase = true) &&
            node.info.objectType in editableTypes
    } else {
        node.editRights.canModify() && node.info != null && node.info.objectType in editableTypes
    }
}

/**
 * A null path or null source gives false; the source match ignores case.
 */
fun TagPath?.isSystem(): Boolean =
    this?.source?.equals("system", ignoreCase = true) ?: false

fun TagPath?.isClient(): Boolean =
    this?.source?.equals("client", ignoreCase = true) ?: false
