package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.currentTree
import com.garvozo.ignition.designer.tags.tree.TagFrameTree
import com.jidesoft.swing.JideMenu
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

/** The [Set] of object types that can be edited. */
private val EDITABLE_TYPES = setOf(TagObjectType.AtomicTag, TagObjectType.UdtInstance, TagObjectType.UdtType)

/**
 * Returns the closest node, starting at [start] and walking up its parents,
 * that may contain a node of [type].
 *
 * @param[strict] set to `true` to only examine [start] and its direct parent.
 */
fun findViableParent(
    start: BrowseTreeNode?,
    type: TagTypeDescriptor,
    strict: Boolean
): BrowseTreeNode? {
    // Returns the first viable node or null once the walk passes the root.
    var ret = start
    var oneParent = false
    while (ret != null) {
        val objectType = ret.info.objectType
        if (canContainNewTags(objectType)) {
            // does this type explicitly disallow the incoming type?
            val allAllowed = ret.allowedNewObjectTypes
            // A null allowed set means every type may be added here.
            if (allAllowed == null || allAllowed.any { descriptor -> descriptor.objectType == type.objectType }) {
                return ret
            }
        }
        // In strict mode the loop stops after checking start and its parent: oneParent becomes
        // true after the first node.
        if (strict && oneParent) {
            return null
        } else {
            oneParent = true
        }
        ret = ret.parent
    }
    return ret
}

/** Returns `true` if new tags can be created in this type of node. */
private fun canContainNewTags(type: TagObjectType) =
    type !in setOf(TagObjectType.AtomicTag, TagObjectType.UdtType, TagObjectType.UdtInstance)

/**
 * Waits for the [future] and shows the user any bad or error qualities it returns.
 */
fun waitAndShowErrors(future: CompletableFuture<MutableList<QualityCode>>) {
    try {
        // Only bad or error qualities are reported; a null result or all-good list shows nothing.
        future.get()?.filter { qualityCode ->
            qualityCode.isBadOrError
        }?.run {
            when {
                // Each failure is prefixed with its index among the failures, e.g. "[0] ..." and
                // "[1] ...".
                isNotEmpty() -> withIndex().joinToString("\n") { (i, quality) ->
                    "[$i] $quality"
                }.apply(ErrorUtil::showError)
            }
        }
    } catch (e: ExecutionException) {
        // Shows the underlying cause rather than the ExecutionException wrapper.
        ErrorUtil.showError(e.cause)
    } catch (e: Exception) {
        ErrorUtil.showError(e)
    }
}

/** Returns the actions and menus for creating new nodes below [target]. */
fun getCreateActions(frame: TagBrowserFrame, target: BrowseTreeNode?): List<Any> {
    val tree = frame.tabbedPanel.currentTree
    // The target's own allowed types win; without a target the tree's set is used, and empty means
    // no create actions.
    val allowedTypes = target?.allowedNewObjectTypes ?: tree.allowedTypes ?: emptySet()
    return mutableListOf<Any>().apply {
        if (TagTypeDescriptor.UDT_TYPE in allowedTypes) add(NewUdtDefinitionAction(tree))
        if (TagTypeDescriptor.FOLDER in allowedTypes) add(NewFolderAction(tree))
        if (TagTypeDescriptor.UDT_INST in allowedTypes) add(frame.actions.udtInstanceMenu)
        val types = getAtomicTagActions(tree, allowedTypes)
        // A single atomic type is added directly; two or more are grouped under one submenu.
        when (types.size) {
            0 -> { }
            1 -> add(types.first())
            else -> add(JideMenu(BundleUtil.i18n("Actions.NewAtomic.Name")).apply {
                icon = IconUtil.getRootIcon("tags/tag-new.png")
                types.forEach(this::add)
            })
        }
    }
}

/** Returns a number of actions used for creating new atomic tags. */
private fun getAtomicTagActions(
    tree: TagFrameTree,
    allowed: Set<TagTypeDescriptor>
) = allowed.asSequence()
    .filter(AtomicTagTypeFilter)
    .sortedBy { it.displayName }
    .map { descriptor ->
        NewTagAction(
            tree,
            BundleUtil.i18n("Actions.NewTag.Type", descriptor.toString()),
            descriptor
        )
    }
    .toList()

/** Returns `true` if the [node] is an editable atomic tag, UDT instance or UDT definition. */
fun canEdit(node: BrowseTreeNode?): Boolean {
    node ?: return false
    return when {
        // System provider tags are editable only under a first path component of "gateway",
        // case-insensitive, and edit rights are not checked.
        node.tagPath.isSystem -> {
            with(node.tagPath) {
                pathLength > 0
                && getPathComponent(0).equals("gateway", true)
                && EDITABLE_TYPES.contains(node.info.objectType)
            }
        }
        else -> {
            // Edit rights are checked before the null check on info; the info check must stay
            // ahead of the type lookup.
            node.editRights.canModify()
            && (node.info != null)
            && EDITABLE_TYPES.contains(node.info.objectType)
        }
    }
}

/** `true` for `"system"` providers. */
val TagPath?.isSystem
    get() = this?.source?.equals("system", true) ?: false

/** `true` for `"client"` providers. */
val TagPath?.isClient
    get() = this?.source?.equals("client", true) ?: false
