package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.tags.frame.FrameEvent
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.getSelectedProvider
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JCheckBoxMenuItem

/**
 * Shows or hides the alarm metrics nodes of the tags in the tag browser. The choice is kept in the
 * designer preferences; changing it rebuilds the trees of the selected provider.
 */
class AlarmMetricsToggleAction(private val frame: TagBrowserFrame) :
    AbstractAction(BundleUtil.i18n("Actions.ShowAlarmMetrics.Name")) {

    var alarmMetricsVisible: Boolean
        get() = frame.context.designerPrefs.getProperty(PREF_KEY)?.toBoolean() ?: false
        private set(value) {
            frame.context.designerPrefs.setProperty(PREF_KEY, value.toString())
            // SELECTED_KEY keeps the check box menu item in step with the preference.
            putValue(Action.SELECTED_KEY, value)
        }

    override fun actionPerformed(e: ActionEvent?) {
        // Reads the stored value and writes its opposite; nothing is cached in the action.
        alarmMetricsVisible = !alarmMetricsVisible
        // Selecting the provider again makes the tabs build new roots, whose browse filter reads
        // the new choice.
        frame.eventBus.post(FrameEvent.ProviderSelection(frame.getSelectedProvider()))
    }

    /**
     * A check box menu item for the options menu, checked while the metrics are shown.
     */
    fun createMenuItem(): JCheckBoxMenuItem {
        // Refreshed from the preference before the item is built, because the item takes its first
        // state from this key.
        putValue(Action.SELECTED_KEY, alarmMetricsVisible)
        return JCheckBoxMenuItem(this)
    }

    companion object {
        /**
         * The stored choice is kept under this key; renaming it makes earlier choices read as
         * hidden.
         */
        private const val PREF_KEY = "tagBrowser.showAlarmMetrics"
    }
}
