package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.model.ClientTagManager
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import java.awt.EventQueue
import java.beans.PropertyChangeSupport
import java.util.ArrayList
import javax.swing.AbstractAction
import javax.swing.Icon
import javax.swing.JTree
import javax.swing.event.TreeSelectionEvent
import javax.swing.event.TreeSelectionListener
import javax.swing.tree.TreeSelectionModel

/**
 * Base class for actions that operate on the [BrowseTreeNode]s of a [JTree]. It listens to the selection of
 * the tree and provides methods to check (and update) the selected nodes.
 *
 * On each selection update the action checks the selected nodes and enables or disables itself depending on
 * whether it can be performed on the selection.
 *
 * @param changeSupport notifies about changes of the 'TREE' property, i.e. when the tree reference is replaced
 *
 * @see [shouldBeEnabled] - check if a node (or selected nodes) are suitable for this Action to be enabled
 * @see [maxSelectionCount] - some Actions are only allowed for single-select, others for multiple selections
 */
abstract class TagAction(
    protected val context: DesignerContext, name: String, icon: Icon? = null, changeSupport: PropertyChangeSupport? = null
) : AbstractAction(name, icon), TreeSelectionListener {

    // keeps reference to the selected nodes in the treeview
    private val nodeList: MutableList<BrowseTreeNode> = ArrayList()

    // keeps reference to the tree whose selection it is listening to
    protected open var tree: JTree? = null
        get() = field
        set(newTree) {
            // Detach from the old tree's selection model first, or selections in a replaced tree
            // would keep updating this action.
            field?.selectionModel?.removeTreeSelectionListener(this)
            field = newTree
            model = newTree?.selectionModel
            model?.addTreeSelectionListener(this)
        }

    // keeps reference to the selection model that our tree is using
    var model: TreeSelectionModel? = null

    /**
     * Read-only view of the live list, which is cleared and refilled on each selection change.
     */
    val nodes: List<BrowseTreeNode> get() = nodeList

    val providerNode: RootFrameNode? get() = tree?.model?.root as? RootFrameNode

    protected val tagManager: ClientTagManager get() = context.tagManager

    protected val selectedTagPaths: List<TagPath> get() = eligibleSelectedTagPaths

    protected val eligibleSelectedTagPaths: List<TagPath>
        get() {
            // With no selected nodes this falls back to the acting node, usually the provider
            // root; a null there is filtered out by eligibility.
            val candidates = if (nodeList.isNotEmpty()) nodeList else listOf(node)
            return candidates.filter(::isNodeEligible).mapNotNull { it?.tagPath }
        }

    init {
        // a change to the 'TREE' property means the tree reference was replaced
        changeSupport?.addPropertyChangeListener("TREE") { e ->
            tree = e.newValue as? JTree

            // update after this event has been processed so we can perform our selection checks
            EventQueue.invokeLater {
                // Deferred so the new tree has finished installing before the selection is read.
                updateSelection()
            }
        }
    }

    override fun valueChanged(e: TreeSelectionEvent) {
        updateSelection()
    }

    /**
     * When selection on our tree changes, this method will check those selections to see if this Action can be
     * performed. If it can, the button is enabled - if it can't be performed, the button is disabled.
     */
    protected open fun updateSelection() {
        // Start empty so a rejected or out-of-range selection leaves no stale nodes behind.
        nodeList.clear()

        val count = model?.selectionCount ?: 0
        // Zero selections or more than maxSelectionCount are treated as no selection and judged on
        // the root alone.
        if (count > 0 && count <= maxSelectionCount()) {
            val paths = model!!.selectionPaths
            val selectedNodes = Array(paths.size, init = { i ->
                paths[i].lastPathComponent as BrowseTreeNode
            })
            for (selected in selectedNodes) {
                // Meta nodes are never acted on, but they still take part in the enable check
                // below.
                if (!selected.isMetaNode)
                    nodeList.add(selected)
            }

            // check if this selection should enable (or disable) this Action
            val en = shouldBeEnabled(selectedNodes)
            isEnabled = en
            if (!en)
                // A disabled action keeps no nodes, so node falls back to the root.
                nodeList.clear()
        } else {
            isEnabled = shouldBeEnabled(node)
        }
    }

    /**
     * Is called by [TagAction] when the selection on the treeview changes.
     * Subclasses can perform their own selection checks and return true/false to tell [TagAction] if itself
     * should be enabled or disabled.
     */
    open fun shouldBeEnabled(nodes: Array<BrowseTreeNode>): Boolean {
        // Enabled if at least one node is eligible; one node without a path, or from another
        // provider when mixed providers are not allowed, disables the whole selection.
        var en = false
        var provider: String? = null
        for ((index, item) in nodes.withIndex()) {
            if (item.tagPath == null) return false // checking a node with no path, don't continue
            // The first node's provider is the reference; later nodes are compared
            // case-insensitively.
            if (index == 0) provider = item.tagPath.source

            // check that all nodes selected have the same provider
            val mixedProv = !TypeUtilities.equalsIgnoreCase(provider, item.tagPath.source)
            if (mixedProv && !allowMixedProviders()) return false
            en = en or isNodeEligible(item)
        }
        return en
    }

    /**
     * Is called by [TagAction] to check if a single node in the selection is eligible for
     * enabling this Action. Calls out to [shouldBeEnabled] for any further validations.
     */
    open fun isNodeEligible(node: BrowseTreeNode?): Boolean {
        // Null and meta nodes are never eligible, whatever the subclass allows.
        return if (node == null || node.isMetaNode) false
        else shouldBeEnabled(node)
    }

    /**
     * First selected node, or the provider root when nothing usable is selected.
     */
    protected open val node: BrowseTreeNode?
        get() = if (nodeList.size > 0) nodeList[0] else tree?.model?.root as? RootFrameNode

    /**
     * Checks whether this Action can be performed on a single node. Used for each eligible node of a selection
     * and for the root node when nothing (or more than [maxSelectionCount] items) is selected.
     */
    open fun shouldBeEnabled(node: BrowseTreeNode?): Boolean = true

    /**
     * The maximum number of selectable items. Some Actions can only be performed on a single item,
     * for other actions we declare 'unlimited'.
     */
    open fun maxSelectionCount(): Int = Int.MAX_VALUE

    /**
     * Some actions might be able to be performed on nodes across different tag providers
     */
    open fun allowMixedProviders(): Boolean = false
}
