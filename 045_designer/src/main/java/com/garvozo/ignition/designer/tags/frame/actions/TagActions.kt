/*
 * Builds and holds the tag browser frame's actions and menus, all tied to one
 * PropertyChangeSupport on which "TREE" changes are fired when the provider or the selected panel
 * changes. Most actions are built eagerly from the frame and that support, while delete is read
 * lazily from the frame context. A handler registered on the frame event bus sends each provider
 * selection to the OPC browser and the UDT instance menu, then announces the current tree. The
 * create and import menus take their items and enabled state from the current tree's selection,
 * and fall back to the provider root node when nothing is selected.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.tags.frame.FrameEvent
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.TagTablePanel
import com.garvozo.ignition.designer.tags.frame.TreeTablePanel
import com.garvozo.ignition.designer.tags.frame.currentTree
import com.garvozo.ignition.designer.tags.frame.selectedPanel
import com.garvozo.ignition.designer.tags.tree.action.AbstractTreeAwareMenu
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import java.beans.PropertyChangeSupport
import javax.swing.Action
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.event.TreeSelectionEvent
import javax.swing.tree.TreePath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

class TagActions(val frame: TagBrowserFrame) {

    /**
     * Each "TREE" event is fired with a null old value, so PropertyChangeSupport delivers it even
     * when the same tree is passed again.
     */
    val treeChangeSupport: PropertyChangeSupport = PropertyChangeSupport(this)

    /*
        Top Level
     */

    val edit: Action = EditAction(frame, treeChangeSupport)
    val editRaw: Action = EditRawAction(frame, treeChangeSupport)
    val tagGroupEdit: Action = TagGroupEditAction(frame, treeChangeSupport)
    val rename: Action = RenameAction(frame, treeChangeSupport)
    val addFromDevice: Action = BrowseDevicesAction(frame, treeChangeSupport)
    /**
     * Lazy, so the frame context is read on first use rather than while this object is being
     * built.
     */
    val delete: Action by lazy {
        frame.context.deleteAction
    }

    val cut: Action = CutAction(frame, treeChangeSupport)
    val copy: Action = CopyAction(frame, treeChangeSupport)
    val copyJson: Action = CopyJsonAction(frame, treeChangeSupport)
    val copyXml: Action = CopyXmlAction(frame, treeChangeSupport)
    val copyPath: Action = CopyPathAction(frame, treeChangeSupport)
    val paste: Action = PasteAction(frame, treeChangeSupport)

    val goToDefinition: Action = GoToDefinitionAction(frame)

    val search: Action = SearchAction(frame, treeChangeSupport)

    val restartTag: Action = RestartTagAction(frame, treeChangeSupport)

    val createUDTFromSelection: Action =
        CreateUDTFromSelectionAction(
            frame,
            treeChangeSupport,
        )

    val multiInstance: Action = MultiInstanceWizardAction(frame, treeChangeSupport)

    val creatorImporter: Action = CreatorImportAction(frame, treeChangeSupport)

    val importer: ImportAction = ImportAction(frame, treeChangeSupport)

    val exporter: Action = ExportAction(frame, treeChangeSupport)

    val viewDiagnostics: Action = ViewTagDiagnosticsAction(frame, treeChangeSupport)

    val viewUdtHierarchy: Action = ViewUdtHierarchyAction(frame, treeChangeSupport)

    val tagReportTool: Action = TagReportToolAction(frame)

    val alarmMetricsToggle = AlarmMetricsToggleAction(frame)

    /**
     * Kept as a field so the provider handler below can pass each new provider to it.
     */
    val udtInstanceMenu: CachedInstanceMenu = CurrentTreeInstanceMenu(this, frame.context)

    init {

        frame.eventBus.register(
            object : FrameEvent.Handler() {

                // The browser and the instance menu get the new provider before the event fires,
                // so "TREE" listeners already see the updated provider.
                override fun onProviderSelection(provider: String?) {
                    frame.context.opcBrowser.updateCurrentProvider(provider)
                    udtInstanceMenu.updateCurrentProvider(provider)

                    treeChangeSupport.firePropertyChange("TREE", null, frame.tabbedPanel.currentTree)
                }

            },
        )
    }

    fun onPanelChange(panel: TreeTablePanel) {
        // Launching on the Swing dispatcher posts the clearing to the event queue rather than
        // running it inline, so the "TREE" event below normally fires before the selection is
        // emptied.
        GlobalScope.launch(Dispatchers.Swing) {
            panel.tree.selectionModel.clearSelection()
        }
        treeChangeSupport.firePropertyChange("TREE", null, panel.tree)
    }

    fun addCreateActions(menu: JPopupMenu) {

        val contextTree = frame.selectedPanel.tree

        // Only the first selected path counts; with no selection, node stays null.
        val node = contextTree.selectionModel.selectionPaths.takeIf(Array<TreePath>::isNotEmpty)?.let { paths ->
            paths[0].lastPathComponent as? BrowseTreeNode
        }

        // Example: no selection gives a null node, so the provider's allowed types are used; if
        // those are null as well, add-from-device is left out.
        val allowed = node?.allowedNewObjectTypes ?: contextTree.providerProps?.allowedTypes

        // Add-from-device is offered only when the selected panel is a table panel.
        if (allowed != null && frame.selectedPanel is TagTablePanel) {
            menu.add(addFromDevice)
        }

        // Entries that are neither an Action nor a JMenuItem are skipped silently.
        for (a in getCreateActions(frame, node)) {
            when (a) {
                is Action -> menu.add(a)
                is JMenuItem -> menu.add(a)
            }
        }
    }

    /**
     * Create the import menu.
     */
    fun createImportMenu(): JMenuItem {
        // Bound to the tree that is current when the menu is created; the override keeps the menu
        // enabled whatever the selection.
        return object : AbstractTreeAwareMenu(
            frame.tabbedPanel.currentTree,
            "Actions.ImportTag.Name",
            VectorIcons.get("import"),
        ) {
            init {
                add(creatorImporter)
                add(importer)
            }

            override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
                return true
            }
        }
    }

    /**
     * Create the menu that houses the create actions for the current selection.
     */
    fun createNewTagMenu(): JMenuItem {
        return object : AbstractTreeAwareMenu(
            frame.tabbedPanel.currentTree,
            "Actions.NewTag.Name",
            IconUtil.getRootIcon("tags/tag-new.png"),
        ) {

            /**
             * Null when the model root is not a RootFrameNode, and then the create items get a
             * null node.
             */
            val providerNode: RootFrameNode?
                get() = frame.tabbedPanel.currentTree.model.root as? RootFrameNode

            init {
                // The menu is emptied and rebuilt each time the customizer runs, so its items
                // follow the selection at that moment.
                setPopupMenuCustomizer {
                    removeAll()

                    val paths = frame.tabbedPanel.currentTree.selectionModel.selectionPaths
                    // Example: with no selection the provider root is used; if the chosen object
                    // is not a BrowseTreeNode, node becomes null.
                    val node = (if (paths.isNotEmpty()) paths[0].lastPathComponent else providerNode) as? BrowseTreeNode

                    for (a in getCreateActions(frame, node)) {
                        when (a) {
                            is Action -> add(a)
                            is JMenuItem -> add(a)
                        }
                    }
                }
            }

            override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
                // A null node, no create rights, or a null or empty list of allowed types all
                // disable the menu.
                return if (node?.editRights?.canCreate() == true) {
                    node.allowedNewObjectTypes?.isNotEmpty() == true
                } else {
                    false
                }
            }

            /**
             * We need to handle the situation where there are currently zero selected paths
             * and use the provider node.
             */
            override fun valueChanged(e: TreeSelectionEvent?) {
                // With zero selected paths the stale nodes are dropped and the enabled state is
                // judged from the provider root instead.
                if (frame.tabbedPanel.currentTree.selectionCount == 0) {
                    currentNodes.clear()

                    setEnabled(shouldBeEnabled(providerNode))
                } else {
                    super.valueChanged(e)
                }
            }
        }
    }
}
