package com.garvozo.ignition.designer.tags.import_

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import java.awt.Component
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTree
import javax.swing.tree.DefaultTreeCellRenderer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import net.miginfocom.swing.MigLayout

/**
 * Browses the contents of an import session, with one tab for tags and one for UDT definitions.
 * [tab] follows the selected tab and [tree] the tree shown in it.
 */
class ImportBrowsePanel(val session: TagCreatorSession) : JPanel(MigLayout("ins 0, fill")) {

    /**
     * Order must match the order tabs are added, because the change listener maps the tab index to
     * values() by position.
     */
    enum class TabSelection { TAGS, UDT_DEFINITIONS }

    /**
     * This is declared before tabs, so both trees exist when the tabs are built and getValue
     * always finds one.
     */
    private val trees: Map<TabSelection, JTree> = TabSelection.values().associateWith { createTree(it) }

    /**
     * Starts at TAGS, matching the first tab, which JTabbedPane selects when it is added.
     */
    private val _tab = MutableStateFlow(TabSelection.TAGS)
    val tab: StateFlow<TabSelection> = _tab
    /**
     * Emits the tree of the current tab and follows every later tab change.
     */
    val tree: Flow<JTree> = _tab.map { trees.getValue(it) }

    private val tabs = JTabbedPane().apply {
        addTab(BundleUtil.i18n("Objects.Tag"), JScrollPane(trees.getValue(TabSelection.TAGS)))
        addTab(BundleUtil.i18n("Objects.Definition"), JScrollPane(trees.getValue(TabSelection.UDT_DEFINITIONS)))
        // Tab indices follow the enum order.
        addChangeListener { _tab.value = TabSelection.values()[selectedIndex] }
    }

    init {
        add(tabs, "push, grow")
    }

    private fun createTree(tab: TabSelection): JTree {
        // Paths outside the provider browse the session's import source, so the session key is the
        // source. UDT definitions live in its "_types_" folder; tags are browsed from its root.
        val path: TagPath = when (tab) {
            TabSelection.TAGS -> BasicTagPath(session.key, emptyList())
            TabSelection.UDT_DEFINITIONS -> BasicTagPath(session.key, listOf("_types_"))
        }
        return JTree(ImportTreeModel(tab, session, path)).apply {
            showsRootHandles = true
            cellRenderer = ImportNodeRenderer()
        }
    }

    private class ImportNodeRenderer : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            tree: JTree?, value: Any?, sel: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean,
        ): Component {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus)
            // Other values keep the default renderer's icon and enabled state.
            if (value is ImportFolderTreeNode) {
                icon = TagIcons.getIconForType(value.tagType, value.info, expanded = expanded)
                // Nodes that can't be selected are drawn greyed out.
                isEnabled = value.isSelectable()
            }
            return this
        }
    }
}
