/*
 * Keeps a Swing action's enabled state and target tags in step with the selection of a tag browser
 * tree. A "TREE" property change moves the action's selection listener to the new tree's selection
 * model, and each selection event then rebuilds the nodes list through updateSelection. Subclasses
 * steer the result by overriding the per-node and per-selection shouldBeEnabled checks,
 * maxSelectionCount and allowMixedProviders. eligibleSelectedTagPaths then turns the kept nodes,
 * or the tree's root when none are kept, into tag paths.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.model.ClientTagManager
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import java.awt.EventQueue
import java.beans.PropertyChangeSupport
import javax.swing.AbstractAction
import javax.swing.Icon
import javax.swing.JTree
import javax.swing.event.TreeSelectionEvent
import javax.swing.event.TreeSelectionListener
import javax.swing.tree.TreeSelectionModel

/**
 * Base class for tag browser actions that follow the selection of a tree.
 *
 * @property tree the tree whose selection this action follows.
 */
abstract class TagAction(
    protected val context: DesignerContext,
    name: String,
    icon: Icon? = null,
    support: PropertyChangeSupport? = null,
) : AbstractAction(name, icon), TreeSelectionListener {

    init {
        support?.addPropertyChangeListener("TREE") { pce ->
            tree = (pce.newValue as? JTree)
            // Deferred onto the Swing event queue, so the selection is re-read only after the
            // listener has moved to the new model.
            EventQueue.invokeLater { updateSelection() }
        }
    }

    protected open var tree: JTree? = null
        set(newTree) {
            // The listener leaves the old model before the field changes; otherwise the old tree's
            // selection would keep driving this action.
            model?.removeTreeSelectionListener(this)
            field = newTree
            model = field?.selectionModel
            model?.addTreeSelectionListener(this)
        }

    var model: TreeSelectionModel? = null

    val nodes: MutableList<BrowseTreeNode> = mutableListOf()

    val providerNode: RootFrameNode?
        get() {
            val root: Any? = tree?.model?.root
            return (root as? RootFrameNode)
        }

    protected val tagManager: ClientTagManager
        get() = (context.tagManager)

    protected val selectedTagPaths: List<TagPath>
        get() = eligibleSelectedTagPaths

    protected val eligibleSelectedTagPaths: List<TagPath>
        get() {
            val collection = when {
                // With nothing kept, node yields the tree's RootFrameNode, so the root is tested
                // for eligibility instead.
                nodes.isEmpty() -> listOf(node)
                else -> nodes
            }
            return collection.filter { node ->
                isNodeEligible(node)
            }.mapNotNull { node ->
                node?.tagPath
            }
        }

    override fun valueChanged(e: TreeSelectionEvent) = updateSelection()

    protected open fun updateSelection() {
        nodes.clear()
        val count = model?.selectionCount ?: 0
        when {
            // Out-of-range selections leave nodes empty, so node is the root; for example, with
            // maxSelectionCount 1 and two rows selected, the action is enabled only if the root
            // passes shouldBeEnabled.
            count <= 0 || count > maxSelectionCount() -> {
                isEnabled = shouldBeEnabled(node)
            }
            else -> {
                val paths = model!!.selectionPaths
                // The array holds every selected node, meta nodes included, while nodes keeps only
                // non-meta ones; each path must end in a BrowseTreeNode for the cast to succeed.
                val array: Array<BrowseTreeNode?> = arrayOfNulls(paths.size)
                repeat(paths.size) {
                    val node = (paths[it].lastPathComponent as BrowseTreeNode)
                    array[it] = node
                    if (!node.isMetaNode) {
                        nodes.add(node)
                    }
                }
                val en = shouldBeEnabled(array)
                isEnabled = en
                if (!en) {
                    // Cleared so that a disabled action falls back to the root when asked for its
                    // tag paths.
                    nodes.clear()
                }
            }
        }
    }

    /**
     * Enabled when at least one node is eligible; a null tag path, or a provider that differs from
     * the first node's while mixing is disallowed, rejects the whole selection.
     */
    open fun shouldBeEnabled(nodes: Array<BrowseTreeNode?>): Boolean = run {
        var en = false
        var provider: String? = null
        repeat(nodes.size) {
            val node = nodes[it]!!
            when (node.tagPath) {
                // Because run and repeat are inline, this return leaves shouldBeEnabled itself.
                null -> return false
                else -> {
                    if (it == 0) {
                        provider = node.tagPath.source
                    }
                    val mixedProv = !TypeUtilities.equalsIgnoreCase(provider, node.tagPath.source)
                    if (mixedProv && !allowMixedProviders()) return false
                    en = en or isNodeEligible(node)
                }
            }
        }
        en
    }

    /**
     * Meta and null nodes never qualify; otherwise the single-node hook decides.
     */
    open fun isNodeEligible(node: BrowseTreeNode?) =
        node != null && !node.isMetaNode && shouldBeEnabled(node)

    /** The first selected node, or the tree's root when nothing is selected. */
    protected open val node: BrowseTreeNode?
        get() = when {
            nodes.isNotEmpty() -> nodes[0]
            else -> (tree?.model?.root as? RootFrameNode)
        }

    /**
     * Overridable hooks: by default every node qualifies, selection size is unbounded and all
     * nodes must share one provider.
     */
    open fun shouldBeEnabled(node: BrowseTreeNode?) = true
    open fun maxSelectionCount() = Int.MAX_VALUE
    open fun allowMixedProviders() = false
}
