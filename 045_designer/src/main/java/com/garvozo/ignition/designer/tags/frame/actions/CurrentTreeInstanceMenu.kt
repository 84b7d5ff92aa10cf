package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.currentTree
import com.garvozo.ignition.designer.tags.tree.TagFrameTree

/**
 * The menu of UDT definitions to create instances of; new instances go into the tree of the tab
 * shown in the tag browser.
 */
internal class CurrentTreeInstanceMenu(
    private val actions: TagActions,
    context: DesignerContext,
) : CachedInstanceMenu(context) {
    /**
     * The tree is looked up on every call, so new instances go to whichever tab is current then,
     * not the tab shown when the menu was built.
     */
    override fun getTree(): TagFrameTree = actions.frame.tabbedPanel.currentTree
}
