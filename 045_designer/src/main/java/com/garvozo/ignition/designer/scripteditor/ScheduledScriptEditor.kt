/*
 * Edits the designer's list of scheduled scripts, with a sorted list on the left and tabs on the
 * right for the name, enabled flag, cron schedule and script body. Each form edit, and each change
 * of list selection, runs applyCurrentEdit, which writes the form's values into the current
 * ScheduledScript object and has the list model re-sort and repaint. init loads the scripts from a
 * ScriptConfig. doSave first applies any pending edit, then rejects duplicate names, compiles each
 * script and writes the list back to the config. While lockout is true, no form value is written
 * back.
 */
package com.garvozo.ignition.designer.scripteditor

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.client.util.gui.DefaultToolBar
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.client.util.gui.HeaderLabel
import com.garvozo.ignition.client.util.gui.Listen
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox
import com.garvozo.ignition.common.script.ScheduledScript
import com.garvozo.ignition.common.script.ScriptConfig
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor
import com.garvozo.ignition.common.util.Comparators
import com.garvozo.ignition.common.util.NameUtil
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.gui.CronScheduleEditor
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel
import com.garvozo.ignition.designer.model.DesignerContext
import java.awt.BorderLayout
import java.awt.Component
import java.awt.EventQueue
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.beans.PropertyVetoException
import javax.swing.AbstractListModel
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder
import kotlin.properties.Delegates
import net.miginfocom.swing.MigLayout
import net.redhogs.cronparser.CronExpressionDescriptor
import org.apache.commons.text.StringEscapeUtils
import org.python.core.PyException

@Suppress("CanBeParameter")
class ScheduledScriptEditor(
    private val context: DesignerContext
) : GlobalScriptEditor.ScriptConfigPanel(BorderLayout()) {

    /**
     * Null when no list entry is selected, and DeleteAction is enabled only when it is not null.
     */
    private var currentScript: ScheduledScript? by Delegates.observable(null) { _, _, _ -> }

    internal val scheduleEditor = ScheduleEditor()
    private val listModel = ScheduledScriptListModel()
    private val scriptList: JList<ScheduledScript>
    /**
     * doSave prepends this descriptor's buildDef output to every script body before compiling, so
     * each body is compiled as the inside of onScheduledEvent.
     */
    internal val scriptArea = ExtensionFunctionPanel(
        ExtensionFunctionPanel.GATEWAY_HINTS,
        ExtensionFunctionDescriptor("onScheduledEvent")
    )

    private val newAction: BaseAction
    private val deleteAction: DeleteAction

    override fun getTitleKey(): String = "GlobalScriptEditor.ScheduledScripts"
    override fun getIcon(): Icon = scriptIcon

    /**
     * applyCurrentEdit checks this first, so while it is true the form leaves the scripts and the
     * list untouched.
     */
    internal var lockout = false

    // Derives a name from base that no existing script uses yet
    private fun nextName(base: String): String = NameUtil.nextName(base) { possibleName ->
        listModel.scripts.map { it.name }.contains(possibleName)
    }

    /**
     * One instance sits on the toolbar, and a second serves the popup menu and the Delete key;
     * both act on currentScript, not on the row that was clicked.
     */
    private inner class DeleteAction(nameKey: String) : BaseAction(nameKey, deleteIcon) {

        override fun evaluateEnabled() = currentScript != null

        override fun actionPerformed(e: ActionEvent?) {
            currentScript?.also { script ->
                val confirmation = ErrorUtil.showConfirm(
                    this@ScheduledScriptEditor,
                    "<html><p style=\"width:300px;\">"
                        + i18n("ScheduledScriptEditor.Dialog.ConfirmDelete.Message", script.name),
                    getI18n("ScheduledScriptEditor.Dialog.ConfirmDelete.Title")
                )
                // Only an explicit true result deletes; any other result keeps the script.
                if (confirmation == true) {
                    listModel.delete(script)
                    // Clearing the selection fires the selection listener, which sets
                    // currentScript to null and disables the toolbar delete action.
                    scriptList.clearSelection()
                }
            }
        }
    }

    init {
        scriptList = JList(listModel).apply {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer = ScheduledScriptRenderer()

            // applyCurrentEdit must run before currentScript is reassigned, so that the form's
            // values are saved into the script being left rather than the one being entered.
            selectionModel.addListSelectionListener { event ->
                if (!event.valueIsAdjusting) {
                    applyCurrentEdit()
                    currentScript = selectedValue
                    deleteAction.updateEnabled()
                }
            }
            // Pending edits are applied first so the copy carries them, and nextName keeps the
            // copy from clashing with any existing name.
            val duplicateAction = BaseAction.create("Actions.Duplicate", null) {
                currentScript?.also { currentScript ->
                    applyCurrentEdit()

                    val copy = currentScript.copy(
                        name = nextName(currentScript.name)
                    )
                    listModel.add(copy)

                    // Selecting the copy is deferred to a later event-queue turn, after the
                    // model's change notification has been handled.
                    EventQueue.invokeLater {
                        setSelectedValue(copy, true)
                    }
                }
            }

            val delete = DeleteAction("Actions.Delete")

            JPopupMenu().also { menu ->
                menu.add(duplicateAction)
                menu.add(delete)

                // The delete item's enabled state is refreshed just before the menu shows, because
                // the selection may have changed since it was last set.
                Listen.toPopupTrigger(this) { e ->
                    delete.updateEnabled()
                    menu.show(this@apply, e.x, e.y)
                }
            }

            // Binds the Delete key on the list to the same confirmed delete as the popup menu.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete")
            actionMap.put("delete", delete)
        }

        newAction = BaseAction.create("ScheduledScriptEditor.Actions.NewScript", newIcon) {
            // New scripts start enabled, with an empty body and the cron string "0 * * * *", which
            // in standard five-field cron syntax fires at minute zero of every hour.
            val default = ScheduledScript(
                nextName(getI18n("ScheduledScriptEditor.DefaultScriptName")),
                "0 * * * *",
                "",
                true,
            )

            listModel.add(default)

            EventQueue.invokeLater {
                scriptList.setSelectedValue(default, true)
            }
        }

        deleteAction = DeleteAction("ScheduledScriptEditor.Actions.DeleteScript")

        val listPanel = JPanel(BorderLayout()).apply {
            val scrollPane = JScrollPane(scriptList)
            add(scrollPane, BorderLayout.CENTER)
            val listToolbar = DefaultToolBar(SwingConstants.HORIZONTAL).apply {
                isRollover = true
                isFloatable = false

                add(newAction)
                add(deleteAction)
            }
            add(listToolbar, BorderLayout.SOUTH)
        }

        val contentPanel = JTabbedPane().apply {
            addTab(getI18n("ScheduledScriptEditor.Tabs.Settings.Title"), scheduleEditor)
            addTab(getI18n("ScheduledScriptEditor.Tabs.Script.Title"), scriptArea)
        }

        val splitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPanel, contentPanel).apply {
            isOneTouchExpandable = true
            setDividerLocation(200)
            setContinuousLayout(true)
            border = EmptyBorder(16, 0, 0, 0)
        }
        add(splitPane, BorderLayout.CENTER)
    }

    /**
     * Replaces the model's contents with the config's scripts in their given order and drops any
     * selection; it returns true unconditionally.
     */
    override fun init(scriptConfig: ScriptConfig): Boolean {
        listModel.scripts.clear()
        listModel.scripts += scriptConfig.scheduledScripts
        scriptList.clearSelection()

        return true
    }

    @Throws(PropertyVetoException::class)
    override fun doSave(scriptConfig: ScriptConfig) {
        applyCurrentEdit()

        // For example, the names "A", "A" and "B" give a count of 3 but a distinct count of 2, so
        // the save is vetoed before anything is compiled.
        val count = listModel.size
        val distinctCount = listModel.scripts.distinctBy { it.name }.size
        if (count != distinctCount) {
            ErrorUtil.showError("Found scripts with duplicate names. Names must be unique.")
            throw PropertyVetoException("Duplicate Script Names", null)
        } else {
            // A decision of null means the script compiled; otherwise it holds the user's answer
            // to the yes/no error dialog.
            listModel.scripts.forEach { script ->
                val decision = try {
                    context.scriptManager.compileFunction(
                        script.name,
                        "onScheduledEvent",
                        scriptArea.descriptor!!.buildDef() + script.script
                    )
                    null
                } catch (e: PyException) {
                    e.printStackTrace()

                    JOptionPane.showConfirmDialog(
                        this@ScheduledScriptEditor,
                        String.format(
                            getI18n("ScheduledScriptEditor.Dialog.CompileError.Message"),
                            script.name,
                            e
                        ),
                        getI18n("ScheduledScriptEditor.Dialog.CompileError.Title"),
                        JOptionPane.YES_NO_OPTION
                    )
                }

                // Because YES_OPTION and OK_OPTION are both 0 in Swing, answering Yes goes on to
                // the next script, while No or closing the dialog vetoes the whole save.
                if (decision != null && decision != JOptionPane.OK_OPTION) {
                    throw PropertyVetoException("Parse Error", null)
                }
            }
            // The config gets a new list holding the same script objects; it is reached only if
            // every script passed the checks above.
            scriptConfig.scheduledScripts = listModel.scripts.toList()
        }
    }

    override fun installHints(hints: Map<String, List<ScriptFunctionHint>>) {
        scriptArea.editor.setScriptHintMap(hints)
    }

    /**
     * Copies all four form values into the current script, then listModel.updated re-sorts the
     * list, since a new name can move the entry.
     */
    private fun applyCurrentEdit() {
        if (!lockout) {
            currentScript?.also { script ->
                script.name = scheduleEditor.name.text
                script.enabled = scheduleEditor.enabled.isSelected
                script.cronExpression = scheduleEditor.cronEditor.cronString
                script.script = scriptArea.userScript

                listModel.updated(script)
            }
        }
    }

    /**
     * A two-column form: the first column fills the width, and the cron editor and preview each
     * span both columns. It starts disabled.
     */
    internal inner class ScheduleEditor : JPanel(MigLayout("ins 16, wrap 2, fillx", "[fill][]")) {

        val name = JTextField(20)
        val enabled = SelfDescribingCheckBox(true, getI18n("words.enabled"), getI18n("words.disabled"))
        val cronEditor = CronScheduleEditor()
        val preview = JLabel(getI18n("words.unavailable")).apply {
            this.border = BorderFactory.createTitledBorder(getI18n("words.preview"))
        }

        init {
            add(HeaderLabel.forKey("ScheduledScriptEditor.Fields.Name.Title"))
            add(HeaderLabel.forKey("ScheduledScriptEditor.Fields.Event.Title"))
            add(name)
            add(enabled, "align right")
            add(cronEditor, "pushx, span 2")
            add(preview, "span 2")

            isEnabled = false

            // Toggling enabled writes back at once, so the renderer's italic "(disabled)" styling
            // follows immediately.
            Listen.toStateChange(enabled) {
                applyCurrentEdit()
            }
            // The write-back is deferred to a later event-queue turn. The script is then
            // reselected because re-sorting after a rename can move it to another row.
            Listen.toDocumentChange(name) {
                EventQueue.invokeLater {
                    applyCurrentEdit()
                    scriptList.setSelectedValue(currentScript, true)
                }
            }
            // The preview shows a readable description only when the cron editor reports its last
            // edit as valid. The cron string is written back either way.
            Listen.toProperty(cronEditor, "cronString") { cronExpression ->
                preview.text = if (cronEditor.lastEditValid) {
                    getCronDescription(cronExpression as? String)
                } else {
                    getI18n("CronSchedule.Panel.CronDescriptor.Invalid")
                }
                applyCurrentEdit()
            }
        }

        /**
         * Enables or disables each direct child as well, so the whole form follows its panel.
         */
        override fun setEnabled(enabled: Boolean) {
            components.forEach { component ->
                component.isEnabled = enabled
            }
            super.setEnabled(enabled)
        }
    }

    /**
     * Renders each row as HTML with the name escaped, so markup characters in a name show as text.
     * Disabled scripts are italic and marked "(disabled)", grayed only when unselected so they
     * stay readable on the selection highlight.
     */
    private inner class ScheduledScriptRenderer : DefaultListCellRenderer() {

        override fun getListCellRendererComponent(
            list: JList<*>,
            value: Any,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): Component {
            // The super call resets the icon for non-icon values, so only the duplicate-name
            // branch below needs to set one.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            border = BorderFactory.createEmptyBorder(0, 8, 0, 8)

            value as ScheduledScript

            val sb = StringBuilder()
            sb.append("<html>")

            val escapedName = StringEscapeUtils.escapeHtml4(value.name)

            if (value.enabled) {
                sb.append(escapedName)
            } else {
                sb.append("<span style=\"font-style:italic;")
                if (!isSelected) {
                    sb.append("color: gray;")
                }
                sb.append("\">")
                sb.append(escapedName)
                sb.append("&nbsp;(")
                sb.append(getI18n("words.disabled"))
                sb.append(")</span>")
            }

            text = sb.toString()

            // duplicate name warning at the end so it will display regardless of enabled
            val nameWarningCount = listModel.scripts.count { it.name == value.name }
            if (nameWarningCount > 1) {
                icon = IgnitionLookAndFeel.StatusIcons.WarningIcon
                toolTipText = i18n("ScheduledScriptEditor.Warning.DuplicateName", value.name)
            } else {
                toolTipText = null
            }

            return this
        }
    }

    /**
     * Keeps scripts sorted by name with an alphanumeric comparator. add and updated re-sort and
     * then notify the list; delete notifies only for the removed row.
     */
    internal class ScheduledScriptListModel : AbstractListModel<ScheduledScript>() {
        val scripts = mutableListOf<ScheduledScript>()

        private val comparator = Comparators.alphaNumeric(ScheduledScript::name)

        /**
         * Example: with [Alpha, Beta, Gamma], renaming Alpha to Zeta moves it from index 0 to
         * index 2, so every row is refreshed. A rename that keeps the position refreshes only that
         * row, and a script that is not found gets a full refresh.
         */
        fun updated(script: ScheduledScript) {
            val oldIndex = scripts.indexOf(script)
            scripts.sortWith(comparator)
            val newIndex = scripts.indexOf(script)

            if (oldIndex == newIndex && oldIndex > -1) {
                fireContentsChanged(this, oldIndex, oldIndex)
            } else {
                fireContentsChanged(this, 0, scripts.size - 1)
            }
        }

        fun delete(script: ScheduledScript) {
            // The index is taken before removal; a script that is not in the list fires nothing.
            val index = scripts.indexOf(script)
            if (scripts.remove(script)) {
                fireIntervalRemoved(this, index, index)
            }
        }

        fun add(script: ScheduledScript) {
            scripts.add(script)
            scripts.sortWith(comparator)

            // The whole range is reported as changed because sorting can put the new script at any
            // position.
            fireContentsChanged(this, 0, scripts.size - 1)
        }

        override fun getSize() = scripts.size

        override fun getElementAt(index: Int) = scripts[index]
    }

    companion object {
        private val scriptIcon: Icon = VectorIcons.getInteractive("scheduled-scripts")
        private val deleteIcon: Icon = VectorIcons.get("delete")
        private val newIcon: Icon = VectorIcons.get("add")

        /**
         * Any failure while describing the expression yields the invalid-expression text instead
         * of an exception.
         */
        private fun getCronDescription(cronExpression: String?) = kotlin.runCatching {
            // a missing expression is described as an empty one
            CronExpressionDescriptor.getDescription(cronExpression ?: "")
        }.getOrElse {
            getI18n("CronSchedule.Panel.CronDescriptor.Invalid")
        }
    }
}
