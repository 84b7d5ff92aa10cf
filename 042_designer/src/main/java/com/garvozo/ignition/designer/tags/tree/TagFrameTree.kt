/*
 * Provides the designer's tag browser tree over a TagFrameTreeModel. The constructor installs a
 * Synth UI that widens row bounds and indents rows, hides the root, and enables name editing and
 * dragging. It also wires up expansion, double-click, Escape and tooltip handling. setProvider
 * picks the renderer from the provider name and resets the model root, with the visibility
 * listener detached during that reset. providerProps and allowedTypes are read live from whatever
 * root node the model holds.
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
import java.util.function.Predicate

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
    var allowedTypeFilter: Predicate<TagTypeDescriptor> = Predicate { true },
    props: TagProviderProps? = null,
) : AutoscrollingJTree() {

    // Listens for both expansion and model events; it is attached and detached only through add
    // and remove, which keeps both registrations paired.
    private val visibilityListener: NodeUpdateListener

    var editListener: DoubleClickEditListener

    override fun isRequestFocusEnabled(): Boolean = !context.tagEditor.isShowing

    // Null whenever the model's root is not a RootFrameNode.
    val providerProps: TagProviderProps? get() =
        (model.root as? RootFrameNode)?.providerProps

    // Example: if the provider allows a folder, a tag and a UDT type and the filter rejects UDT
    // types, the set holds the folder and the tag; null when there are no provider props.
    val allowedTypes: Set<TagTypeDescriptor>? get() =
        providerProps
            ?.allowedTypes
            ?.filter(allowedTypeFilter::test)
            ?.toSet()

    init {
        // setUI installs the UI (an assignment to `ui` here writes JComponent's field, installing nothing)
        setUI(object : SynthTreeUI() {
            // Bounds run to the tree's right edge and shift down by the top inset; with a tree
            // width of 400 and x of 40, the width becomes 360.
            override fun getPathBounds(tree: JTree?, path: TreePath?): Rectangle? {
                if (tree == null) return null
                val bounds = treeState
                    ?.getBounds(path, this@TagFrameTree.bounds)
                    ?.apply {
                        //extend to edge for horizontal scroll/other
                        width = tree.width - x
                        y += this@TagFrameTree.insets.top
                    }
                return bounds
            }

            override fun getRowX(row: Int, depth: Int): Int {
                // Every row is drawn 8 pixels further right than the Synth default.
                return super.getRowX(row, depth) + 8
            }
        })

        isRootVisible = false
        showsRootHandles = true
        expandsSelectedPaths = true

        isEditable = true
        cellEditor = TagNameEditor(this)

        setModel(tagModel)
        setProvider(props)

        dragEnabled = true

        // Created after the first setProvider call and attached here; each later setProvider call
        // detaches it before the root reset and reattaches it afterward.
        visibilityListener = NodeUpdateListener(this)
            .also { add(it) }

        addTreeWillExpandListener(object : TreeWillExpandListener {
            // Expanding marks a folder node as expanded and asks browse nodes to browse
            // asynchronously; collapsing clears the folder flag.
            override fun treeWillExpand(event: TreeExpansionEvent) {
                (event.path?.lastPathComponent as? FolderNode)
                    ?.expanded = true

                (event.path?.lastPathComponent as? BrowseTreeNode)
                    ?.maybeBrowseAsync()
            }

            override fun treeWillCollapse(event: TreeExpansionEvent?) {
                (event?.path?.lastPathComponent as? FolderNode)
                    ?.expanded = false
            }
        })

        editListener = DoubleClickEditListener().also {
            addMouseListener(it)
            addTreeWillExpandListener(it)
        }

        addKeyListener(object : KeyAdapter() {
            /*
             * Escape clears the selection.
             */
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ESCAPE) {
                    clearSelection()
                }
            }
        })

        // A JTree shows renderer tooltips only after it is registered with the shared
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(this)
    }


    // Requires the root to be a RootFrameNode; otherwise the cast throws before anything is
    // created.
    fun createTag(path: TagPath, tagType: TagTypeDescriptor, onFinish: (Boolean) -> Unit) {
        (model.root as RootFrameNode).create(path, tagType, onFinish)
    }

    fun setProvider(props: TagProviderProps?) {
        remove(visibilityListener)

        // Only a provider named client gets VisionRenderer; every other name, and null props, gets
        // TagRenderer.
        cellRenderer = if (props?.name == "client") {
            VisionRenderer(context)
        } else {
            TagRenderer(context)
        }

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
}
