package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.designer.tags.frame.actions.TagPopupMenu
import com.garvozo.ignition.designer.tags.tree.TagFrameTree
import java.awt.Component
import java.awt.FontMetrics
import javax.swing.Action
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.tree.TreePath
import javax.swing.plaf.synth.SynthTabbedPaneUI
import net.miginfocom.swing.MigLayout

private const val TAB_HEIGHT = 24

/**
 * This throws ClassCastException if the selected tab is not a TreeTablePanel, or if no tab is
 * selected.
 */
val JTabbedPane.selectedPanel: TreeTablePanel
    get() = this.selectedComponent as TreeTablePanel

val TagTabbedPanel.currentTree: TagFrameTree
    get() = tabs.selectedPanel.tree

/**
 * Contains the tabbed panes for the Tag Browser windows Tags view.
 *
 * Manages hiding the tabs when selecting the client or system provider,
 * updating the panes with the new provider and hooking up the panes to the popup menu.
 */
class TagTabbedPanel(val frame: TagBrowserFrame) : JPanel(MigLayout("ins 0")) {
    val tabs: JTabbedPane
    private var tabsHidden = false

    val tagPanel: TreeTablePanel = TagTablePanel(frame.context)
    val udtPanel: TreeTablePanel = UdtTablePanel(frame.context)

    val popup: TagPopupMenu by lazy { TagPopupMenu(frame) }

    private fun setProvider(newProvider: String?) {
        tagPanel.setProvider(frame.providerProps[newProvider])
        udtPanel.setProvider(frame.providerProps[newProvider])
        // The provider names are matched ignoring case, so "Client" or "SYSTEM" also hide the
        // tabs.
        tabsHidden = "client".equals(newProvider, true) ||
            "system".equals(newProvider, true)

        if (tabsHidden) {
            // While the tabs are hidden, the first (Tag) tab is forced so that no hidden UDT view
            // stays selected.
            tabs.selectedIndex = 0
        }
        revalidate()
        repaint()
    }

    private val frameEventHandler: FrameEvent.Handler = object : FrameEvent.Handler() {
        override fun onProviderSelection(provider: String?) {
            setProvider(provider)
        }

        override fun onRefresh(expandPaths: List<TagPath>) {
            refresh()
        }

        override fun onContextChange() {
            // The popup listeners are only added once a context exists, and each context change
            // with a context adds them again.
            if (frame.context.context != null) {
                tagPanel.tree.addMouseListener(popup)
                udtPanel.tree.addMouseListener(popup)
            }
        }
    }

    init {
        val pane = JTabbedPane().apply {
            addTab(BundleUtil.i18n("Designer.Panels.TagBrowser.Tab.Tag"), tagPanel)
            addTab(BundleUtil.i18n("Designer.Panels.TagBrowser.Tab.UDT"), udtPanel)
            revalidate()
            repaint()

            addChangeListener {
                frame.actionHandler.currentPanel = selectedPanel
                frame.actions.onPanelChange(selectedPanel)
                revalidate()
            }
            // Collapses the tab strip while the tabs are hidden and splits the width evenly between the two tabs
            ui = object : SynthTabbedPaneUI() {
                override fun calculateMaxTabHeight(tabPlacement: Int): Int {
                    return if (tabsHidden) 0 else TAB_HEIGHT
                }

                override fun calculateTabWidth(tabPlacement: Int, tabIndex: Int, metrics: FontMetrics?): Int {
                    // Each of the two tabs takes half the pane width, less one pixel, so both fit
                    // on one row; this ignores the font metrics and the label length.
                    return tabPane.width / 2 - 1
                }
            }
        }

        tabs = pane

        add(tabs, "push, grow")

        // The handler stays registered until dispose() is called.
        frame.eventBus.register(frameEventHandler)
    }

    fun dispose() {
        frame.eventBus.unregister(frameEventHandler)
    }

    fun refresh() {
        tabs.selectedPanel.refresh()
    }

    /**
     * Shows the node at [path] in its tab, UDT definitions in the UDT tab and everything else in
     * the tag tab: loads the nodes on the way, expands them and selects the node. When part of the
     * path does not exist, the deepest node found is selected.
     */
    fun selectNodeAtPath(path: TagPath) {
        val isType = TagConstants.isTypePath(path)
        tabs.selectedIndex = if (isType) 1 else 0
        val tree = tabs.selectedPanel.tree
        var node = tree.model.root as? BrowseTreeNode ?: return
        val nodes = mutableListOf<Any>(node)
        // The UDT tab's root is the _types_ folder, the first element of a definition's path.
        for (i in (if (isType) 1 else 0) until path.pathLength) {
            node.blockLoad()
            node = node.findChildNodeByName(path.getPathComponent(i)) ?: break
            nodes += node
        }
        val treePath = TreePath(nodes.toTypedArray())
        treePath.parentPath?.let { tree.expandPath(it) }
        tree.selectionPath = treePath
        tree.scrollPathToVisible(treePath)
    }

    /*************
     * Popup Menu
     *************/

    fun addToPopup(item: Any?, index: Int) {
        // An Action is inserted as a menu item and a Component is added at the index; any other
        // item, null included, is ignored.
        if (item is Action)
            popup.insert(item, index)
        else if (item is Component)
            popup.add(item, index)
    }

}
