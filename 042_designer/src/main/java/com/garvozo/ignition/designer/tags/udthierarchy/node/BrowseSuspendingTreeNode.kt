/*
 * Adapts a tree node whose children load through coroutines to the BrowseTreeNode interface used
 * by the tag tree. Loading starts on the given scope through maybeBrowseAsync or reload. Each tree
 * change that results is applied to the model on the main dispatcher, but only while install has
 * supplied a model that is a DefaultTreeModel. Name lookups read the child list kept by the
 * superclass.
 */
package com.garvozo.ignition.designer.tags.udthierarchy.node

import com.garvozo.ignition.client.tags.tree.TagTreeModel
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.EditRights
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.model.TagPath
import javax.swing.tree.DefaultTreeModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal abstract class BrowseSuspendingTreeNode(
    private val scope: CoroutineScope,
    private val browseParent: BrowseTreeNode?,
    private val nodeInfo: NodeBrowseInfo
) : SuspendingTreeNode(browseParent), BrowseTreeNode {

    override fun getParent(): BrowseTreeNode? = browseParent

    final override fun getInfo(): NodeBrowseInfo = nodeInfo

    override fun getAllowsChildren(): Boolean = true

    /**
     * The path and name both come from the nodeInfo passed at construction.
     */
    override fun getTagPath(): TagPath = info.fullPath

    override fun getName(): String = info.name

    /**
     * An empty set offers no object types for creation under this node.
     */
    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor>? = LinkedHashSet()

    override fun getEditRights(): EditRights = EditRights.allRights()

    override fun isMetaNode(): Boolean  = false

    /**
     * Matches each child's toString ignoring case, so for nodes of this class it compares names;
     * other child types use their own toString.
     */
    override fun hasChild(name: String?): Boolean {
        val children = state.original
        return children.any { child ->
            child.toString().equals(name, ignoreCase = true)
        }
    }

    /**
     * Children that don't implement BrowseTreeNode are skipped; returns the first case-insensitive
     * name match, or null.
     */
    override fun findChildNodeByName(name: String): BrowseTreeNode? {
        val children = state.original
        return children.filterIsInstance<BrowseTreeNode>().find { child ->
            child.name.equals(name, ignoreCase = true)
        }
    }

    /**
     * Changes that arrive before install or after uninstall are dropped, because model is null
     * then.
     */
    override fun maybeBrowseAsync() {
        scope.launch {
            activate(this, TreeChange.Callback { change, _ ->
                withContext(Dispatchers.Main) {
                    (model as? DefaultTreeModel)?.let { model ->
                        change.apply(model)
                    }
                }
            })
        }
    }

    override fun reload() {
        scope.launch {
            super.reload(scope, notifier)
        }
    }

    // Applies tree changes to the installed model on the main dispatcher.
    private val notifier =
        TreeChange.Callback { change, _ ->
            withContext(Dispatchers.Main) {
                (model as? DefaultTreeModel)?.let { model ->
                    change.apply(model)
                }
            }
        }

    /**
     * Set by install and cleared by uninstall; the callbacks read it only when a change is
     * applied.
     */
    private var model: TagTreeModel? = null

    override fun install(model: TagTreeModel?, index: Int) {
        this.model = model
    }

    override fun uninstall() {
        model = null
    }

    private var visible = false

    override fun isVisible(): Boolean = visible

    override fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    override fun getTooltipText(): String = name

    /**
     * Blocks the calling thread until waitOnLoad returns.
     */
    override fun blockLoad() {
        runBlocking { waitOnLoad() }
    }

    override fun toString(): String = name
}
