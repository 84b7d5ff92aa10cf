/*
 * A non-modal dialog with three tabs for one tag path: a diagnostics panel, active subscriptions
 * and the reference log. show sets TagSystemHook.context before it builds the dialog, then titles,
 * sizes, centres and shows it. The companion's persistentTabIndex carries the last selected tab
 * over to the next dialog instance. Right-clicking either reference tab opens a "Show Raw"
 * checkbox that toggles that panel's showRawDetails. Both the window's close control and the Close
 * button dispose the dialog.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics

import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagDiagnosticsPanel
import com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal.ActiveSubscriptions
import com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal.ReferenceLog
import com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal.TagReferencePanel
import com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal.TagSystemHook
import com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal.impl
import com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal.isSelected
import com.jidesoft.dialog.ButtonPanel
import com.jidesoft.dialog.StandardDialog

import de.javasoft.tabpane.JYTabbedPane

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Point
import java.awt.event.ActionEvent
import java.awt.event.MouseEvent

import javax.swing.Action
import javax.swing.AbstractAction
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.WindowConstants

class TagDiagnosticsDialog(
    val context: DesignerContext,
    val path: TagPath
) : StandardDialog(context.frame, "", false) {

    companion object {
        // Remembers the last selected tab across dialog instances.
        private var persistentTabIndex = 0

        @JvmStatic
        fun show(context: DesignerContext, path: TagPath) {
            // The hook is set before construction, so it is already assigned when the tabs are
            // built during field initialization.
            TagSystemHook.context = context.impl
            TagDiagnosticsDialog(context, path).apply {
                title = i18n("TagDiagnostics.Dialog.Title", path.toStringFull())
                size = Dimension(1600, 800)
                setLocationRelativeTo(parent)
                isVisible = true
            }
        }
    }

    // Popup menu actions keyed by tab index.
    private val tabActionMap = mutableMapOf<Int, Action>()

    /**
     * The tabs get indices 0, 1 and 2 in the order they are added. Only 1 and 2 get a tabActionMap
     * entry, so the diagnostics tab has no popup.
     */
    private val tabs: JYTabbedPane = JYTabbedPane().apply {

        addTab(
            "TagDiagnostics.Tab.Diagnostics.Title".i18n,
            TagDiagnosticsPanel(context).apply {
                setCurrentPath(path)
            }
        )

        // tabCount before addTab is the index the new tab will get
        val activeSubscriptions = ActiveSubscriptions(context, path)
        tabActionMap[tabCount] = activeSubscriptions.showRawAction()
        addTab("TagDiagnostics.Tab.ActiveSubscriptions.Title".i18n, activeSubscriptions)

        val referenceLog = ReferenceLog(context, path)
        tabActionMap[tabCount] = referenceLog.showRawAction()
        addTab("TagDiagnostics.Tab.ReferenceLog.Title".i18n, referenceLog)

        // This loop covers all three tabs added above.
        repeat(tabCount) { i ->
            getTabLabelAt(i).apply {
                border = emptyBorder(4)
                isFocusable = false
            }
        }

        isTabReorderByDraggingEnabled = false

        // The listener is registered after this line, so restoring the index does not call
        // onTabSelected for the restored tab.
        selectedIndex = persistentTabIndex
        // Every later switch saves the index and notifies the panel. The as? cast skips components
        // that are not a TagReferencePanel.
        addChangeListener {
            persistentTabIndex = selectedIndex
            (selectedComponent as? TagReferencePanel)?.onTabSelected()
        }

        addMouseListener(object : CommonMouseAdapter() {
            override fun onPopupTrigger(event: MouseEvent, point: Point, modifiers: Int) {
                // indexAtLocation returns -1 off any tab. The map has no -1 or 0 key, so no menu
                // appears there.
                val selectedTabIndex = indexAtLocation(point.x, point.y)

                tabActionMap[selectedTabIndex]?.let { showRawAction ->
                    JPopupMenu().apply {
                        // A new menu is built on every popup trigger.
                        add(JCheckBoxMenuItem(showRawAction))
                    }.show(this@TagDiagnosticsDialog.tabs, point.x, point.y)
                }
            }
        })
    }

    /**
     * This block runs after the property initializers above, so the tabs already exist.
     */
    init {
        isAlwaysOnTop = false
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    }

    /**
     * The action's selected state starts from the panel's showRawDetails. If the panel is a
     * JComponent, the action also follows later "showRawDetails" property changes made elsewhere.
     */
    private fun TagReferencePanel.showRawAction(): Action =
        object : AbstractAction("Show Raw") {
            init {
                isSelected = this@showRawAction.showRawDetails

                (this@showRawAction as? JComponent)?.addPropertyChangeListener("showRawDetails") { event ->
                    isSelected = event.newValue as Boolean
                }
            }

            override fun actionPerformed(e: ActionEvent) {
                // This flips the current value, for example false to true, then writes it to both
                // the panel and the action.
                val newValue = !this@showRawAction.showRawDetails
                this@showRawAction.showRawDetails = newValue
                isSelected = newValue
            }
        }

    override fun createBannerPanel(): JComponent? = null

    /**
     * The tabs fill the centre, with 16 pixels of padding around them.
     */
    override fun createContentPanel(): JComponent {
        return JPanel(BorderLayout()).apply {
            border = emptyBorder(16)
            add(tabs, BorderLayout.CENTER)
        }
    }

    /**
     * closeDialog serves the Close button. DISPOSE_ON_CLOSE covers the window's own close control.
     */
    private fun closeDialog() {
        isVisible = false
        dispose()
    }

    override fun createButtonPanel(): ButtonPanel {
        return ButtonPanel().apply {
            val closeAction = BaseAction.create("Actions.Close", null) { closeDialog() }
            val closeButton = JButton(closeAction)
            add(closeButton, "CANCEL")
            border = emptyBorder(bottom = 16, right = 16)
            // Making Close the root pane's default button lets Enter close the dialog. The ?.
            // skips this step if rootPane is null.
            rootPane?.defaultButton = closeButton
            size = minimumSize
        }
    }
}
