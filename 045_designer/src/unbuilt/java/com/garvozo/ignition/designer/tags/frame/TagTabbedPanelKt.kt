/*
 * Reads the tree shown in a TagTabbedPanel's selected tab.
 */
@file:JvmName("TagTabbedPanelKt")

package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.designer.tags.tree.TagFrameTree
import javax.swing.JTabbedPane

internal const val TAB_HEIGHT = 24

/**
 * Throws if no tab is selected or the selected tab isn't a TreeTablePanel.
 */
internal val JTabbedPane.selectedPanel: TreeTablePanel
    get() = selectedComponent as TreeTablePanel

val TagTabbedPanel.currentTree: TagFrameTree
    get() = tabs.selectedPanel.tree
