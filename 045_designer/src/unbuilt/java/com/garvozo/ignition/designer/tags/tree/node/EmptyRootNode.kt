/*
 * A root frame node with nothing under it. It is built from a provider with an empty name, an
 * empty path, an empty node description, no types and the empty tag source. Each tree query
 * answers as an empty node would: a null child, a count of 0, an index of -1 and an empty
 * enumeration. Install, uninstall and async loading do nothing. Creating a tag under it always
 * fails at once.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.TagTreeModel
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
    NodeBrowseInfo(
        BasicTagPath(""),
        NodeDescription.newBuilder().build()
    ),
    emptySet(),
    TagSource.Companion.empty
) {
    /**
     * Installing does nothing, so this root adds nothing to the model it is given.
     */
    override fun install(model: TagTreeModel, index: Int) {
    }

    override fun uninstall() {
    }

    /**
     * The callback is called right away with false, and path and type are ignored.
     */
    override fun create(path: TagPath, tagType: TagTypeDescriptor, onFinish: (Boolean) -> Unit) {
        onFinish(false)
    }

    override fun getChildAt(childIndex: Int): Nothing? {
        return null
    }

    override fun getChildCount(): Int {
        return 0
    }

    /**
     * There is never anything to load, so the call returns at once whether or not force is set.
     */
    override fun loadChildrenAsync(force: Boolean) {
    }

    override fun getIndex(node: TreeNode?): Int {
        return -1
    }

    override fun children(): Enumeration<TreeNode>? {
        return Collections.emptyEnumeration<TreeNode>()
    }

    override fun toString(): String {
        return "root"
    }

    override fun findChildNodeByName(name: String): Nothing? {
        return null
    }
}
