package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.client.util.gui.JideToolbarButton
import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation
import com.garvozo.ignition.designer.DesignerContextImpl
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.gui.MapBackedTreeNode
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon
import com.garvozo.plaf.TreeCellRenderer
import java.awt.Component
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel
import net.miginfocom.swing.MigLayout
import org.jdesktop.swingx.JXTree

/**
 * The places that reference a tag, as a tree: the designer, Vision clients and remote providers,
 * then tags by provider and folder, and project resources by project, module, resource type and
 * folder. Selecting a node passes the references below it to the selection listeners of [tree];
 * the root stands for every reference.
 *
 * @param refresh runs the reference query again
 */
class LocationTreePanel(
    context: DesignerContext,
    refresh: () -> Unit,
) : JPanel(MigLayout("ins 0, gap 0, fill, wrap 1")), ReferenceQueryListener {

    private val impl: DesignerContextImpl = context.impl

    val tree = LocationTree()

    private val refreshAction = BaseAction.create("Actions.Refresh", JideToolbarButton.REFRESH_ICON) { refresh() }
    private val expandButton = expandAllButton { tree.expandAll() }
    private val collapseButton = collapseAllButton { tree.collapseAll() }

    init {
        add(
            horizontalToolbar(
                JLabel(getI18n("TagDiagnostics.Labels.Locations")),
                expandButton,
                collapseButton,
                trailingComponent = JideToolbarButton(refreshAction),
            ),
            "growx",
        )
        add(JScrollPane(tree), "push, grow")

        // With a point, the node under the mouse; without one, as for a key press, the lead
        // selection. Any node that is not a LocationTreeNode, the root included, gives no
        // location.
        val listener = LocationInteractionListener(context) { point ->
            val path = if (point != null) tree.getPathForLocation(point.x, point.y) else tree.leadSelectionPath
            (path?.lastPathComponent as? LocationTreeNode)?.let { node -> tree.locationOf(node) }
        }
        tree.addMouseListener(listener)
        tree.addKeyListener(listener)

        // The tree starts with only its root, so both buttons start disabled.
        updateActionState()
    }

    override fun beforeRefresh() {
        // Stays disabled until afterRefresh, so a second query can't start while one is running.
        refreshAction.isEnabled = false
    }

    override fun afterRefresh(references: List<TagReference>) {
        tree.setReferences(references)
        refreshAction.isEnabled = true
        updateActionState()
    }

    /**
     * Expanding and collapsing are offered only while the tree has nodes below its root.
     */
    fun updateActionState() {
        // A root of any other type counts as having no nodes.
        val hasNodes = (tree.model.root as? MapBackedTreeNode)?.childCount?.let { it > 0 } ?: false
        expandButton.isEnabled = hasNodes
        collapseButton.isEnabled = hasNodes
    }

    inner class LocationTree : JXTree(DefaultTreeModel(LocationTreeNode.RootNode())) {
        private var references: List<TagReference> = emptyList()
        private val selectionListeners = mutableListOf<(List<TagReference>) -> Unit>()

        init {
            // The root is visible so it can be selected to show every reference.
            isRootVisible = true
            showsRootHandles = true
            // notifySelection reads a single selection path.
            selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
            // the setter, which hands the renderer to the tree's UI: inside the subclass
            // "cellRenderer =" writes JTree's protected field
            setCellRenderer(LocationTreeRenderer())
            addTreeSelectionListener { notifySelection() }
        }

        /**
         * [listener] gets the references below the selected node each time the selection or the
         * references change.
         */
        fun addSelectionListener(listener: (List<TagReference>) -> Unit) {
            selectionListeners += listener
        }

        /**
         * Rebuilds the tree from [newReferences], keeping the selection of the node with the same
         * keys when there still is one, and the root otherwise.
         */
        fun setReferences(newReferences: List<TagReference>) {
            // Taken before the model is replaced. drop(1) skips the root; the cast expects every
            // node to be a MapBackedTreeNode.
            val selectedKeys = selectionPath?.path?.drop(1)?.map { (it as MapBackedTreeNode).key }
            // Set before the model swap, because clearing the selection notifies the listeners and
            // they must see the new list.
            references = newReferences
            val root = buildTree(newReferences)
            model = DefaultTreeModel(root)

            var node: MapBackedTreeNode = root
            // A key with no child is skipped, and the next key is looked up under the same node.
            selectedKeys?.forEach { key -> node = node.childMap[key] ?: return@forEach }
            val path = TreePath(pathFromRoot(node).toTypedArray())
            expandPath(path)
            selectionPath = path
            // Listeners always get the rebuilt references, even if the selection change sent them
            // nothing.
            notifySelection()
        }

        /**
         * A location the node stands for: that of the first reference below it.
         */
        fun locationOf(node: LocationTreeNode): TagReferenceLocation? =
            referencesBelow(pathFromRoot(node)).firstOrNull()?.primaryLocation

        private fun notifySelection() {
            // With no selection, the root stands in, which gives every reference.
            val path = selectionPath?.path?.map { it as MapBackedTreeNode } ?: listOf(model.root as MapBackedTreeNode)
            val data = referencesBelow(path)
            selectionListeners.forEach { it(data) }
        }

        /**
         * The references that pass the filter of every node on [path]; the root filters nothing.
         */
        private fun referencesBelow(path: List<MapBackedTreeNode>): List<TagReference> {
            // The filters of all ancestors apply, so a folder node keeps only the references its
            // provider node keeps as well.
            val filters = path.filterIsInstance<LocationTreeNode>()
            return references.filter { ref -> filters.all { it.filter(ref.primaryLocation) } }
        }

        private fun pathFromRoot(node: MapBackedTreeNode): List<MapBackedTreeNode> =
            generateSequence(node) { it.parent }.toList().reversed()
    }

    /**
     * Each location node renders itself; the root shows the number of references.
     */
    private inner class LocationTreeRenderer : TreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            tree: JTree?,
            value: Any?,
            selected: Boolean,
            expanded: Boolean,
            leaf: Boolean,
            row: Int,
            hasFocus: Boolean,
        ): Component {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
            // The component is reused for every node, so the tooltip and icon of the last node
            // drawn are cleared before render sets its own.
            toolTipText = null
            icon = null
            when (value) {
                is LocationTreeNode -> with(value) { render(impl, selected, hasFocus, expanded) }
                is LocationTreeNode.RootNode -> text = getI18n("TagDiagnostics.Nodes.All.Name")
            }
            return this
        }
    }

    companion object {
        val DESIGNER_ICON: Icon = InteractiveSvgIcon.createIcon(
            DesignerContextImpl::class.java,
            "/images/svgicons/designer.svg",
            false,
        )

        /**
         * Puts the primary location of each reference below the root; see [place].
         */
        private fun buildTree(references: List<TagReference>): LocationTreeNode.RootNode =
            LocationTreeNode.RootNode().apply {
                references.forEach { place(this, it.primaryLocation) }
            }

        private fun place(root: MapBackedTreeNode, location: TagReferenceLocation) {
            val id = location.resourceId
            val map = location.referenceMap
            // Branch order decides where a location goes: one that matches several branches is
            // placed under the first.
            when {
                LocationTreeNode.RemoteProviderNode.filter(location) ->
                    root.getOrPut(LocationTreeNode.RemoteProviderNode.key) { LocationTreeNode.RemoteProviderNode }

                LocationTreeNode.DesignerNode.filter(location) ->
                    root.getOrPut(LocationTreeNode.DesignerNode.key) { LocationTreeNode.DesignerNode }

                LocationTreeNode.VisionClientNode.filter(location) ->
                    root.getOrPut(LocationTreeNode.VisionClientNode.key) { LocationTreeNode.VisionClientNode }

                map["provider"] != null && map["tag"] != null -> {
                    val provider = map["provider"]!!
                    val tag = map["tag"]!!
                    var parent = root.getOrPut(LocationTreeNode.ProviderNode.key(provider)) {
                        LocationTreeNode.ProviderNode(provider)
                    }
                    // Empty segments from leading, trailing or doubled slashes are dropped. For
                    // example, tag "a/b/c" under provider p gives folders "a" and "a/b", then a
                    // tag node keyed by "a/b/c".
                    val parts = tag.split('/').filter { it.isNotEmpty() }
                    for (i in 1 until parts.size) {
                        val folder = parts.subList(0, i).joinToString("/")
                        parent = parent.getOrPut(folder) { LocationTreeNode.TagFolderNode(provider, folder) }
                    }
                    parent.getOrPut(tag) { LocationTreeNode.TagNode(tag, provider, map["valueSource"]) }
                }

                else -> {
                    var parent = root
                    val project = id.resourceCollectionName
                    // A resource with no project name is placed straight under the root.
                    if (project.isNotEmpty()) {
                        parent = parent.getOrPut(LocationTreeNode.ProjectNode.key(project)) {
                            LocationTreeNode.ProjectNode(project)
                        }
                    }
                    val type = id.resourceType
                    // Only modules in MODULES_NOT_TO_FLATTEN get their own level; other resource
                    // types go directly under the project.
                    if (type.moduleId() in MODULES_NOT_TO_FLATTEN) {
                        parent = parent.getOrPut(LocationTreeNode.ModuleNode.key(type.moduleId())) {
                            LocationTreeNode.ModuleNode(type.moduleId())
                        }
                    }
                    // Every type with a null type id shares the "" node under its parent.
                    parent = parent.getOrPut(type.typeId() ?: "") { LocationTreeNode.ResourceTypeNode(type) }

                    // Folders from the top of the resource type down to the resource's own folder.
                    val folders = generateSequence(id.resourcePath.parent) { it.parent }
                        .takeWhile { !it.isResourceTypeFolder && !it.isModuleFolder }
                        .toList()
                        .reversed()
                    folders.forEach { folder ->
                        parent = parent.getOrPut(folder.name) { LocationTreeNode.ResourceFolderNode(folder) }
                    }
                    parent.getOrPut(LocationTreeNode.ResourceNode.key(id)) { LocationTreeNode.ResourceNode(id) }
                }
            }
        }
    }
}
