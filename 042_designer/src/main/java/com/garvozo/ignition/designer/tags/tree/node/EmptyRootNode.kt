/*
 * Placeholder tree root with nothing beneath it. It builds a RootFrameNode from an unnamed
 * provider, a browse info with an empty path, an empty type set and TagSource.Empty. It then
 * overrides child lookup, loading, install, uninstall and create so that each one does nothing or
 * reports absence.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.TagTreeModel
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.designer.model.DesignerContext
import java.util.Collections
import java.util.Enumeration
import javax.swing.tree.TreeNode

class EmptyRootNode(context: DesignerContext) : RootFrameNode(
    context,
    TagProviderProps.newBuilder().name("").build(),
    NodeBrowseInfo(BasicTagPath(""), NodeDescription.newBuilder().build()),
    emptySet(),
    TagSource.Empty
) {

    /**
     * Ignores load requests, whether forced or not.
     */
    override fun loadChildrenAsync(force: Boolean) {}

    /**
     * The unchecked cast only changes the generic type of an empty enumeration, so no element is
     * ever read through it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun children(): Enumeration<Any>? {
        return Collections.emptyEnumeration<Any>() as Enumeration<Any>
    }

    override fun findChildNodeByName(name: String): BrowseTreeNode? {
        return null
    }

    override fun getChildAt(childIndex: Int): BrowseTreeNode? {
        return null
    }

    override fun getChildCount(): Int {
        return 0
    }

    /**
     * Returns -1 because no node is ever a child of this root.
     */
    override fun getIndex(node: TreeNode?): Int {
        return -1
    }

    override fun toString(): String {
        return "root"
    }

    override fun install(model: TagTreeModel, index: Int) {
    }

    override fun uninstall() {
    }

    /**
     * Creation reports failure through onFinish(false) rather than throwing, so callers still
     * receive their callback.
     */
    override fun create(path: TagPath, tagType: TagTypeDescriptor, onFinish: (Boolean) -> Unit) {
        onFinish(false)
    }
}
