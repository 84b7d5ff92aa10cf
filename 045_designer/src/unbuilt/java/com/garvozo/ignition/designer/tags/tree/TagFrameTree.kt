/*
 * Displays and edits the tags of one tag provider as a Swing tree in the designer, using a
 * TagFrameTreeModel whose root is rebuilt whenever setProvider is called. A NodeUpdateListener is
 * registered on both the tree's expansion events and the model's events. setProvider detaches it,
 * swaps the renderer and the root, then reattaches it. The init block installs a Synth UI that
 * widens rows, wires folder expansion to node state and async browsing, and adds double-click
 * editing, Escape-to-deselect and tooltips.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.tree.AutoscrollingJTree
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.node.FolderNode
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import com.garvozo.ignition.designer.tags.tree.treetable.NodeUpdateListener
import java.awt.Rectangle
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JTree
import javax.swing.ToolTipManager
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.plaf.synth.SynthTreeUI
import javax.swing.tree.TreePath

open class TagFrameTree(
    val context: DesignerContext,
    val tagModel: TagFrameTreeModel,
    var title: String? = null,
    props: TagProviderProps? = null
) : AutoscrollingJTree() {

    /**
     * The tree does not request focus while the tag editor is showing.
     */
    override fun isRequestFocusEnabled(): Boolean {
        return !context.tagEditor.isShowing
    }

    private val visibilityListener: NodeUpdateListener

    /**
     * Null whenever the current root is not a RootFrameNode.
     */
    val providerProps: TagProviderProps?
        get() = (model.root as? RootFrameNode)?.providerProps

    /**
     * The root must be a RootFrameNode; any other root makes this cast throw ClassCastException.
     */
    fun createTag(path: TagPath, tagType: TagTypeDescriptor, onFinish: (Boolean) -> Unit) {
        (model.root as RootFrameNode).create(path, tagType, onFinish)
    }

    fun setProvider(props: TagProviderProps?) {
        // The listener stays off the tree and model until the new root is in place.
        remove(visibilityListener)
        // Only a provider named "client" gets VisionRenderer; any other name, or null props, gets
        // TagRenderer.
        setCellRenderer(if (props?.name == "client") VisionRenderer(context) else TagRenderer(context))
        tagModel.resetRoot(props)
        add(visibilityListener)
    }

    private fun add(listener: NodeUpdateListener) {
        addTreeExpansionListener(listener)
        model.addTreeModelListener(listener)
    }

    private fun remove(listener: NodeUpdateListener) {
        removeTreeExpansionListener(listener)
        model.removeTreeModelListener(listener)
    }

    var editListener: DoubleClickEditListener

    init {
        setUI(object : SynthTreeUI() {
            // Stretches each row's bounds to the tree's right edge and shifts them down by the top
            // inset. For example, with a tree width of 300 and a node x of 40, the width becomes
            // 260. Returns null before the layout cache exists.
            override fun getPathBounds(tree: JTree?, path: TreePath?): Rectangle? {
                return if (tree != null && treeState != null) {
                    treeState.getBounds(path, this@TagFrameTree.bounds)?.apply {
                        width = tree.width - x
                        y += this@TagFrameTree.insets.top
                    }
                } else {
                    null
                }
            }

            override fun getRowX(row: Int, depth: Int): Int {
                // Indents every row 8 pixels further than the default layout.
                return super.getRowX(row, depth) + 8
            }
        })

        isRootVisible = false
        // With the root hidden, the handles let top-level children be expanded.
        showsRootHandles = true
        expandsSelectedPaths = true
        isEditable = true
        cellEditor = TagNameEditor(parentTree = this)
        // The model must be set before setProvider, which resets this model's root and registers
        // the listener on it.
        model = tagModel
        setProvider(props)
        setDragEnabled(true)
        visibilityListener = NodeUpdateListener(parentTree = this).also(::add)

        addTreeWillExpandListener(object : TreeWillExpandListener {
            // Records the expanded state on folder nodes and starts an async load of children on
            // browse nodes.
            override fun treeWillExpand(event: TreeExpansionEvent) {
                (event.path?.lastPathComponent as? FolderNode)?.setExpanded(true)
                (event.path?.lastPathComponent as? BrowseTreeNode)?.maybeBrowseAsync()
            }

            override fun treeWillCollapse(event: TreeExpansionEvent?) {
                (event?.path?.lastPathComponent as? FolderNode)?.setExpanded(false)
            }
        })
        // The same listener receives mouse clicks and will-expand events.
        editListener = DoubleClickEditListener().also {
            addMouseListener(it)
            addTreeWillExpandListener(it)
        }
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ESCAPE) {
                    clearSelection()
                }
            }
        })
        // Registration with the shared ToolTipManager is needed for the tree's tooltips to appear.
        ToolTipManager.sharedInstance().registerComponent(this)
    }
}
