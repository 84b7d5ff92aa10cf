/*
 * Shows mainContent either alone or in a vertical split with an info panel below it. Info panels
 * are registered under string keys with addPanel, and bind ties buttons to those keys through
 * their action command. DetailButtonGroup tracks one selected key: pressing a new key shows its
 * panel, pressing the selected key again hides it, and pressing another key swaps panels.
 * configureSplit rebuilds the component tree on every show, and hideInfo puts mainContent back
 * alone. A key whose panel was never added becomes selected without showing anything.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import com.google.common.collect.HashMultimap
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.designer.ext.jPanel
import com.garvozo.ignition.designer.ext.onClick
import com.jidesoft.swing.JideButton
import java.awt.EventQueue
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.util.LinkedHashMap
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane
import net.miginfocom.swing.MigLayout

class DetailSplitPanel(
    val mainContent: JComponent
) : JPanel(MigLayout("ins 0, fill")) {

    private val buttonGroup = DetailButtonGroup()

    private val mainPadding = jPanel("ins 0 0 4 0, fill")
    private val infoPadding = jPanel("ins 4 0 0 0, fill, nogrid, hidemode 3")
    private val header = TagDialogHeader()
    private val splitPane: JSplitPane = JSplitPane(JSplitPane.VERTICAL_SPLIT).apply {
        isOneTouchExpandable = false
        // Extra space on resize is split evenly between the top and bottom.
        resizeWeight = 0.5
    }

    init {
        add(mainContent, "grow")
    }

    fun show(panel: JPanel, title: String?, action: Runnable?) {
        header.text = title
        // The header row is hidden when no title is given.
        header.isVisible = title != null

        configureSplit(panel, action)
    }

    fun hideInfo() {
        removeSplit()
    }

    private fun configureSplit(infoPanel: JComponent, action: Runnable?) {
        // Clears this panel's current content, whether mainContent alone or a previous split.
        // Adding mainContent to mainPadding then moves it out of any other parent, as Swing allows
        // only one parent per component.
        removeAll()
        mainPadding.add(mainContent, "grow")

        infoPadding.removeAll()
        // Without an action the header takes the row alone. With an action, a pencil button sits
        // on the same row, aligned to the top.
        if (action == null) {
            infoPadding.add(header, "wrap")
        }
        else {
            infoPadding.add(header)
            infoPadding.add(ActionButton(action), "ay 0%, wrap")
        }
        infoPadding.add(infoPanel, "push, grow")

        splitPane.topComponent = mainPadding
        splitPane.bottomComponent = infoPadding

        add(splitPane, "grow")
        revalidate()
        repaint()

        // Deferred so the split pane has its laid-out height. Example: a height of 580 gives 580 /
        // 1.45 = 400, so the main content gets about 69% of the height.
        EventQueue.invokeLater {
            splitPane.dividerLocation = (splitPane.size.height / 1.45).toInt()
        }
    }

    private fun removeSplit() {
        removeAll()
        // Re-adding mainContent here takes it out of mainPadding.
        add(mainContent, "grow")
        revalidate()
        repaint()
    }

    /**
     * Lets Java callers use overloads that omit title and action.
     */
    @JvmOverloads
    fun addPanel(panelKey: String, panel: JPanel, title: String? = null, action: Runnable? = null) {
        buttonGroup.addPanel(panelKey, panel, title, action)
    }

    fun bind(button: AbstractButton, panelKey: String) {
        button.actionCommand = panelKey
        buttonGroup.addButton(button)
    }

    fun close(panelKey: String) {
        buttonGroup.close(panelKey)
    }

    fun onEditorClose() {
        buttonGroup.clearSelection()
    }

    private inner class DetailButtonGroup : ActionListener {
        /**
         * Maps each key to its panel, optional title and optional action, in insertion order.
         * Adding the same key again replaces the earlier entry.
         */
        private val panels = LinkedHashMap<String, Triple<JPanel, String?, Runnable?>>()
        /**
         * Several buttons may share a key, and all of them are selected or deselected together.
         */
        private val buttons = HashMultimap.create<String, AbstractButton>()
        private var selectedKey: String? = null

        fun addPanel(panelKey: String, panel: JPanel, title: String?, action: Runnable?) {
            panels[panelKey] = Triple(panel, title, action)
        }

        fun clearSelection() {
            // Does nothing when no key is selected. Otherwise it deselects the key's buttons and
            // collapses the split.
            val cur = selectedKey
            if (cur != null) {
                for (button in buttons.get(cur)) button.isSelected = false
                selectedKey = null
                hideInfo()
            }
        }

        fun close(panelKey: String) {
            // Only collapses the view if the closed key is the one showing.
            if (selectedKey == panelKey) {
                clearSelection()
            }
        }

        fun addButton(button: AbstractButton) {
            buttons.put(button.actionCommand, button)
            button.addActionListener(this)
        }

        /**
         * Handles three cases, keyed by the pressed button's action command: nothing shown yet,
         * the shown key pressed again (which hides it), or a different key (which swaps panels).
         */
        override fun actionPerformed(e: ActionEvent) {
            val cur = selectedKey
            if (cur == null) {
                // First entry
                val key = e.actionCommand
                selectedKey = key
                panels[key]?.also { (panel, title, action) ->
                    panel.isVisible = true
                    show(panel, title, action)
                }

                for (button in buttons.get(key)) {
                    button.isSelected = true
                }
            } else if (cur == e.actionCommand) {
                // Same button pressed twice
                panels[cur]?.also { (panel) -> panel.isVisible = false }
                for (button in buttons.get(cur)) button.isSelected = false

                selectedKey = null
                hideInfo()
            } else {
                val old = cur
                for (button in buttons.get(old)) button.isSelected = false

                panels[old]?.also { (panel) -> panel.isVisible = false }
                // Collapses to mainContent first, then show rebuilds the split around the new
                // panel.
                hideInfo()

                val key = e.actionCommand
                selectedKey = key
                panels[key]?.also { (panel, title, action) ->
                    panel.isVisible = true
                    show(panel, title, action)
                }
            }
        }
    }

    private class ActionButton(action: Runnable) : JideButton(VectorIcons.get("tool-pencil")) {
        init {
            margin = Insets(1, 1, 1, 1)
            // The click is handled by EditActionClickHandler, which wraps the given action.
            onClick(EditActionClickHandler(action))
        }
    }

    /**
     * Key strings meant to be passed as panelKey to addPanel, bind and close.
     */
    companion object PanelKeys {
        const val DESCRIPTION = "desc"
        const val DOCUMENTATION = "docs"
        const val DIAGNOSTICS = "diagnostics"
    }

}
