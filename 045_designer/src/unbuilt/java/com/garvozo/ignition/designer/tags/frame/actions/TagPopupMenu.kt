/*
 * Builds the tag browser's right-click menu from the frame's shared TagActions and also acts as
 * the tree's mouse listener. On a right press it selects the row under the cursor unless that row
 * is already selected. On a popup trigger it shows itself and then activates the Tag Browser
 * frame. When TagActions reports a "TREE" change, the new-tag submenu is rebuilt in the same slot,
 * because its contents depend on the current tree.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.designer.DesignerContextProxy
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.getCurrentTree

import java.awt.EventQueue
import java.awt.event.MouseEvent
import java.awt.event.MouseListener

import javax.swing.JMenuItem
import javax.swing.JPopupMenu

class TagPopupMenu(val frame: TagBrowserFrame) : JPopupMenu(), MouseListener {
    val context: DesignerContextProxy = frame.context
    private val actions: TagActions = frame.actions
    var currentNewTagMenu: JMenuItem? = null

    init {
        add(actions.edit)
        add(actions.editRaw)
        add(actions.rename)
        add(actions.delete)
        addSeparator()
        add(actions.cut)
        add(actions.copy)
        hideOnDisabled(add(actions.copyJson))
        hideOnDisabled(add(actions.copyXml))
        add(actions.copyPath)
        add(actions.paste)
        addSeparator()
        currentNewTagMenu = actions.createNewTagMenu()
        add(currentNewTagMenu)
        add(actions.createUDTFromSelection)
        add(actions.multiInstance)
        addSeparator()
        add(actions.exporter)
        add(actions.createImportMenu())
        addSeparator()
        add(actions.restartTag)

        // The old submenu is removed and the new one is inserted at the same index, so the menu
        // order stays the same.
        actions.treeChangeSupport.addPropertyChangeListener("TREE") {
            val newTagIndex = getComponentIndex(currentNewTagMenu)
            remove(newTagIndex)
            currentNewTagMenu = actions.createNewTagMenu()
            add(currentNewTagMenu, newTagIndex)
            revalidate()
        }
    }

    // Keeps the item visible only while it is enabled.
    private fun hideOnDisabled(itm: JMenuItem) {
        itm.isVisible = itm.isEnabled
        // Later enable changes drive visibility directly from the event's new value.
        itm.addPropertyChangeListener("enabled") {
            val item = it.source as JMenuItem
            item.isVisible = it.newValue as Boolean
        }
    }

    /**
     * For mac and linux need to check on press, for windows need to check on release
     */
    override fun mousePressed(e: MouseEvent) {
        with(getCurrentTree(frame.tabbedPanel)) {
            val selRow = getRowForLocation(e.x, e.y)
            val selPath = getPathForLocation(e.x, e.y)
            // Only a single right-button press moves the selection; a press outside any row (index
            // -1) leaves the selection unchanged.
            if (e.button == MouseEvent.BUTTON3 && e.clickCount == 1) {
                if (selRow != -1 && !isPathSelected(selPath)) {
                    // Don't change selection if clicking on an already selected item.
                    // User might want to right click, then copy.
                    // If they accidently drag, they'll lose their selection.
                    setSelectionPath(selPath)
                }
            }
        }

        maybeShowPopup(e)
    }

    override fun mouseReleased(e: MouseEvent) {
        maybeShowPopup(e)
    }

    private fun maybeShowPopup(e: MouseEvent) {
        // Both press and release reach this method, so the menu opens on whichever event the
        // platform treats as the trigger.
        if (e.isPopupTrigger) {
            show(e.component, e.x, e.y)
            // Deferred with invokeLater so the frame is activated after the current mouse event
            // has been handled.
            EventQueue.invokeLater { context.dockingManager.activateFrame("Tag Browser") }
        }
    }

    override fun mouseEntered(e: MouseEvent?) = Unit
    override fun mouseClicked(e: MouseEvent?) = Unit
    override fun mouseExited(e: MouseEvent?) = Unit
}
