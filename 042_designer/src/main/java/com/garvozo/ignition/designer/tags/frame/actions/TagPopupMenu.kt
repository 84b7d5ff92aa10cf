/*
 * Right-click menu for the tag browser, filled from the frame's shared TagActions in a fixed order
 * split by separators. As a mouse listener, a single right-click first selects the row under the
 * cursor unless it is already selected. The menu then shows on the platform's popup trigger and
 * the Tag Browser dock frame is activated. The New Tag submenu is rebuilt in place whenever the
 * actions fire a "TREE" property change.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.designer.DesignerContextProxy
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.currentTree

import java.awt.EventQueue
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.beans.PropertyChangeEvent

import javax.swing.JMenuItem
import javax.swing.JPopupMenu

class TagPopupMenu : JPopupMenu, MouseListener {
    val frame: TagBrowserFrame
    val context: DesignerContextProxy
    /**
     * Kept so the "TREE" listener can find this submenu's slot and replace it.
     */
    var currentNewTagMenu: JMenuItem? = null
    private val actions: TagActions

    constructor(frame: TagBrowserFrame) : super() {
        this.frame = frame
        actions = frame.actions
        context = frame.context
        add(actions.edit)
        add(actions.editRaw)
        add(actions.viewDiagnostics)
        add(actions.rename)
        add(actions.delete)
        addSeparator()
        add(actions.cut)
        add(actions.copy)
        // The JSON and XML copy items are visible only while enabled.
        hideOnDisabled(add(actions.copyJson))
        hideOnDisabled(add(actions.copyXml))
        add(actions.copyPath)
        add(actions.paste)
        addSeparator()
        currentNewTagMenu = actions.createNewTagMenu()
        add(currentNewTagMenu)
        add(actions.createUDTFromSelection)
        add(actions.multiInstance)
        add(actions.viewUdtHierarchy)
        addSeparator()
        add(actions.exporter)
        add(actions.createImportMenu())
        addSeparator()
        add(actions.restartTag)
        actions.treeChangeSupport.addPropertyChangeListener("TREE") { evt: PropertyChangeEvent ->
            val newTagIndex = getComponentIndex(currentNewTagMenu)
            // Removing and re-adding at the same index keeps the submenu where it was, and
            // revalidate refreshes the layout.
            remove(newTagIndex)
            currentNewTagMenu = actions.createNewTagMenu()
            add(currentNewTagMenu, newTagIndex)
            revalidate()
        }
    }

    private fun hideOnDisabled(itm: JMenuItem) {
        // Visibility starts from the current enabled state, and the listener keeps it in step
        // afterwards.
        itm.isVisible = itm.isEnabled
        itm.addPropertyChangeListener("enabled") { evt ->
            (evt.source as JMenuItem).isVisible = evt.newValue as Boolean
        }
    }

    override fun mousePressed(e: MouseEvent) {
        val tree = frame.tabbedPanel.currentTree
        val selRow = tree.getRowForLocation(e.x, e.y)
        val selPath = tree.getPathForLocation(e.x, e.y)
        // Selection changes only on a single right-click over a row; a row that is already
        // selected keeps a multi-selection intact, and blank space (row -1) leaves the selection
        // alone.
        if (e.button == MouseEvent.BUTTON3 && e.clickCount == 1) {
            if (selRow != -1 && !tree.isPathSelected(selPath)) tree.selectionPath = selPath
        }
        // Checked on both press and release because platforms differ in which event is the popup
        // trigger.
        maybeShowPopup(e)
    }

    override fun mouseReleased(e: MouseEvent) {
        maybeShowPopup(e)
    }

    private fun maybeShowPopup(e: MouseEvent) {
        if (e.isPopupTrigger) {
            show(e.component, e.x, e.y)
            // Activation is deferred until the current event has finished.
            EventQueue.invokeLater {
                context.dockingManager.activateFrame("Tag Browser")
            }
        }
    }

    /**
     * These mouse events are not used, so their handlers are empty.
     */
    override fun mouseEntered(e: MouseEvent?) {}
    override fun mouseClicked(e: MouseEvent?) {}
    override fun mouseExited(e: MouseEvent?) {}
}
