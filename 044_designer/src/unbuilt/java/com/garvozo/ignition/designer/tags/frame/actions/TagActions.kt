/*
 * Builds the tag browser frame's actions and keeps them pointed at the active tag tree. Most
 * actions share one PropertyChangeSupport. Provider selection events and panel switches both fire
 * a "TREE" property on it, carrying the tree that is now current, so listeners can retarget.
 * addCreateActions and createNewTagMenu both fill menus from getCreateActions for the first
 * selected node. The New Tag menu rebuilds its items each time its popup opens and falls back to
 * the provider root when nothing is selected.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.FrameEvent
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.TagTablePanel
import com.garvozo.ignition.designer.tags.frame.TreeTablePanel
import com.garvozo.ignition.designer.tags.frame.currentTree
import com.garvozo.ignition.designer.tags.frame.selectedPanel
import com.garvozo.ignition.designer.tags.tree.TagFrameTree
import com.garvozo.ignition.designer.tags.tree.action.AbstractTreeAwareMenu
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import com.jidesoft.swing.JideMenu
import java.beans.PropertyChangeSupport
import javax.swing.Action
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.event.TreeSelectionEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

class TagActions(val frame: TagBrowserFrame) {

    /**
     * Every "TREE" event below passes null as the old value, so PropertyChangeSupport fires it
     * even when the tree has not changed.
     */
    val treeChangeSupport = PropertyChangeSupport(this)

    val edit: Action = EditAction(frame, treeChangeSupport)
    val editRaw: Action = EditRawAction(frame, treeChangeSupport)
    val tagGroupEdit: Action = TagGroupEditAction(frame, treeChangeSupport)
    val rename: Action = RenameAction(frame, treeChangeSupport)
    val addFromDevice: Action = BrowseDevicesAction(frame, treeChangeSupport)
    /**
     * Resolved from the context on first access rather than when this object is built, and unlike
     * the others it gets no treeChangeSupport.
     */
    val delete: Action by lazy { frame.context.deleteAction }
    val cut: Action = CutAction(frame, treeChangeSupport)
    val copy: Action = CopyAction(frame, treeChangeSupport)
    val copyJson: Action = CopyJsonAction(frame, treeChangeSupport)
    val copyXml: Action = CopyXmlAction(frame, treeChangeSupport)
    val copyPath: Action = CopyPathAction(frame, treeChangeSupport)
    val paste: Action = PasteAction(frame, treeChangeSupport)

    val goToDefinition: Action = GoToDefinitionAction(frame)
    val search: Action = SearchAction(frame, treeChangeSupport)

    val restartTag: Action = RestartTagAction(frame, treeChangeSupport)

    val createUDTFromSelection: Action = CreateUDTFromSelectionAction(frame, treeChangeSupport)
    val multiInstance: Action = MultiInstanceWizardAction(frame, treeChangeSupport)

    val importer: Action = ImportAction(frame, treeChangeSupport)
    val exporter: Action = ExportAction(frame, treeChangeSupport)

    /**
     * Looks up the selected panel's tree on every call instead of keeping a reference, so it
     * follows panel switches.
     */
    val udtInstanceMenu = object : CachedInstanceMenu(frame.context as DesignerContext) {
        override fun getTree(): TagFrameTree {
            return frame.selectedPanel.tree
        }
    }

    init {

        // The OPC browser and the UDT instance menu get the new provider before "TREE" fires, so
        // listeners reacting to the event already see that provider.
        frame.eventBus.register(object : FrameEvent.Handler {
            override fun onProviderSelection(provider: String?) {
                frame.context.opcBrowser.updateCurrentProvider(provider)
                udtInstanceMenu.updateCurrentProvider(provider)
                treeChangeSupport.firePropertyChange(
                    "TREE",
                    null,
                    frame.tabbedPanel.currentTree
                )
            }
        })
    }

    fun onPanelChange(panel: TreeTablePanel) {
        // Dispatchers.Swing queues the closure on the event thread, so it runs after this method
        // has returned and the "TREE" event below has fired.
        GlobalScope.launch(Dispatchers.Swing, block = TagActionsOnPanelChangeClosure(panel))
        treeChangeSupport.firePropertyChange("TREE", null, panel.tree)
    }

    fun addCreateActions(menu: JPopupMenu) {
        val tree = frame.selectedPanel.tree
        // Only the first selected path counts; the node is null when nothing is selected or when
        // that component is not a BrowseTreeNode.
        val selectedNode = (tree.selectionModel.selectionPaths.getOrNull(0)?.lastPathComponent as? BrowseTreeNode)

        // The node's allowed types win; the provider's allowed types are used only when there is
        // no node or the node's list is null. Only nullness matters below.
        val providerProps = selectedNode?.allowedNewObjectTypes
        ?: tree.providerProps?.allowedTypes

        if (providerProps != null && frame.selectedPanel is TagTablePanel) {
            menu.add(addFromDevice)
        }

        // getCreateActions yields a mix of Actions and menu items; anything of another type is
        // silently skipped.
        getCreateActions(frame, selectedNode).forEach {
            if (it is Action) {
                menu.add(it)
            } else if (it is JMenuItem) {
                menu.add(it)
            }
        }
    }

    fun createNewTagMenu(): JMenuItem {

        val menu: JMenuItem = object : AbstractTreeAwareMenu(
            frame.tabbedPanel.currentTree,
            "Actions.NewTag.Name",
            IconUtil.getRootIcon("tags/tag-new.png")
        ) {

            init {
                // Rebuild the create actions each time the popup opens, falling back to the provider root
                popupMenuCustomizer = JideMenu.PopupMenuCustomizer {
                    removeAll()

                    // For example, with an empty selection the model root is used if it is a
                    // RootFrameNode; otherwise getCreateActions receives null.
                    val selectedNode =
                        (frame.tabbedPanel.currentTree.selectionModel.selectionPaths.getOrNull(0)?.lastPathComponent
                            ?: getProviderNode()) as? BrowseTreeNode

                    getCreateActions(frame, selectedNode).forEach {
                        if (it is Action) {
                            add(it)
                        } else if (it is JMenuItem) {
                            add(it)
                        }
                    }
                }
            }

            fun getProviderNode(): RootFrameNode? {
                return frame.tabbedPanel.currentTree.model.root as? RootFrameNode
            }

            override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
                // A null node, null edit rights, or a null or empty type list all disable the
                // menu.
                return node != null && node.editRights?.canCreate() == true
                    && node.allowedNewObjectTypes?.isNotEmpty() == true
            }

            override fun valueChanged(e: TreeSelectionEvent?) {
                val count = frame.tabbedPanel.currentTree.selectionCount
                // With no selection, the state is judged against the provider root, so New Tag can
                // stay enabled for creating at the top level; otherwise the base class handles it.
                if (count == 0) {
                    currentNodes.clear()
                    isEnabled = shouldBeEnabled(getProviderNode())
                } else {
                    super.valueChanged(e)
                }
            }
        }

        return menu
    }
}
