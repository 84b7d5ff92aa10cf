/*
 * Provides the designer panel for the scheduled scripts in a script configuration. It shows a
 * sorted list on the left and two tabs on the right: one for the name, enabled flag and cron
 * schedule, one for the script body. init loads the config's scripts into the list model, and
 * applyCurrentEdit copies the field values into the selected script and re-sorts the model. doSave
 * rejects duplicate names and compiles each script before writing the list back. The model, the
 * renderer and both delete actions share the model's scripts list and currentScript.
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
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.script.ScheduledScript
import com.garvozo.ignition.common.script.ScriptConfig
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint
import com.garvozo.ignition.common.util.Comparators
import com.garvozo.ignition.common.util.NameUtil
import com.garvozo.ignition.designer.gui.CronScheduleEditor
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.scripteditor.component.ExtensionCodeEditor
import com.garvozo.ignition.designer.scripteditor.component.ScriptIntelliHints
import java.awt.BorderLayout
import java.awt.Component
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
import net.miginfocom.swing.MigLayout
import net.redhogs.cronparser.CronExpressionDescriptor
import org.apache.commons.text.StringEscapeUtils
import org.python.core.PyException

/**
 * context supplies the script manager that doSave uses to compile each script.
 */
class ScheduledScriptEditor(private val context: DesignerContext) : GlobalScriptEditor.ScriptConfigPanel(BorderLayout()) {
    internal val scheduleEditor = ScheduleEditor()
    /**
     * While true, applyCurrentEdit returns without touching currentScript, so field contents are
     * not written into the selected script.
     */
    internal var lockout = false
    /**
     * This is the script that applyCurrentEdit writes into and that DeleteAction removes. While it
     * is null, DeleteAction reports itself disabled.
     */
    internal var currentScript: ScheduledScript? by ScheduledScriptEditorSpecialInlinedObservableClosure(null, null, this)

    internal val listModel: ScheduledScriptListModel = ScheduledScriptListModel()
    internal val scriptList = JList<ScheduledScript>(listModel).apply {
        // Only one row can be selected, matching the single currentScript that the fields edit.
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        cellRenderer = ScheduledScriptRenderer()
        selectionModel.addListSelectionListener(ScheduledScriptEditorSpecialInlinedAlsoLambda1(this, this@ScheduledScriptEditor))

        val duplicateAction = BaseAction.create(
            "Actions.Duplicate",
            null,
            ScheduledScriptEditorSpecialInlinedAlsoLambda2(this, this@ScheduledScriptEditor)
        )
        // This is a separate DeleteAction instance with its own label for the context menu. Like
        // the toolbar one, it acts on currentScript.
        val deleteAction = DeleteAction("Actions.Delete")

        val contextMenu = JPopupMenu().apply {
            add(duplicateAction)
            add(deleteAction)
        }

        Listen.toPopupTrigger(this, ScheduledScriptEditorScriptListClosure1x2(deleteAction, contextMenu, this))

        // The Delete key is bound through the default WHEN_FOCUSED input map, so it triggers
        // deleteAction only while the list has focus.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete")
        actionMap.put("delete", deleteAction)
    }

    internal val scriptArea = ExtensionCodeEditor(context, true).apply {
        // Starts the editor with the generated header around a tab-only body, which is the same
        // text buildDocString gives for a null script.
        script = buildDocString(null)
    }

    private val newAction = BaseAction.create(
        "ScheduledScriptEditor.Actions.NewScript",
        newIcon,
        ScheduledScriptEditorNewActionClosure(this@ScheduledScriptEditor)
    )
    internal val deleteAction = DeleteAction("ScheduledScriptEditor.Actions.DeleteScript")


    init {
        val scriptPanel = JPanel(BorderLayout()).apply {
            add(JScrollPane(scriptList), BorderLayout.CENTER)
            add(
                DefaultToolBar(SwingConstants.HORIZONTAL).apply {
                    isRollover = true
                    isFloatable = false

                    add(newAction)
                    add(deleteAction)
                },
                BorderLayout.SOUTH
            )
        }

        val editorPanel = JTabbedPane().apply {
            addTab(BundleUtil.i18n("ScheduledScriptEditor.Tabs.Settings.Title"), scheduleEditor)
            addTab(BundleUtil.i18n("ScheduledScriptEditor.Tabs.Script.Title"), scriptArea)
        }

        val splitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scriptPanel, editorPanel).apply {
            isOneTouchExpandable = true
            // Gives the script list an initial width of 200 pixels.
            setDividerLocation(200)
            isContinuousLayout = true
        }

        add(splitPane, BorderLayout.CENTER)
    }

    override fun init(scriptConfig: ScriptConfig): Boolean {
        with(listModel) {
            // Replaces the model's contents in the config's order; the list is not sorted until a
            // later add or updated call.
            scripts.clear()
            scripts.addAll(scriptConfig.scheduledScripts)
        }
        scriptList.clearSelection()

        // Loading never fails, so this always returns true.
        return true
    }

    @Throws(PropertyVetoException::class)
    override fun doSave(scriptConfig: ScriptConfig) {
        // Pending field edits are flushed into the selected script first, so the checks and the
        // saved list include them.
        applyCurrentEdit()

        // start validating the scripts
        val size = listModel.size
        // Names are compared exactly. For names [a, b, a], size is 3 but the distinct count is 2,
        // so the save is vetoed.
        if (size != listModel.scripts.distinctBy { it.name }.size) {
            ErrorUtil.showError("Found scripts with duplicate names. Names must be unique.")
            throw PropertyVetoException("Duplicate Script Names", null)
        }

        // Each script is compiled inside the same onScheduledEvent header the editor shows. A
        // script that compiles keeps YES_OPTION. On a compile error, answering No or closing the
        // dialog vetoes the save and skips the remaining scripts.
        listModel.scripts.forEach { script ->
            var confirm = JOptionPane.YES_OPTION
            try {
                context.scriptManager.compileFunction(
                    script.name,
                    "onScheduledEvent",
                    buildDocString(script.script)
                )
            } catch (pe: PyException) {
                // The localized message is a format string filled with the script name and then
                // the exception.
                with(BundleUtil.i18n("ScheduledScriptEditor.Dialog.CompileError.Message")) {
                    confirm = JOptionPane.showConfirmDialog(
                        this@ScheduledScriptEditor,
                        String.format(this, script.name, pe),
                        BundleUtil.i18n("ScheduledScriptEditor.Dialog.CompileError.Title"),
                        JOptionPane.YES_NO_OPTION
                    )
                }
            }

            if (confirm != JOptionPane.YES_OPTION) {
                throw PropertyVetoException("Parse Error", null)
            }
        }

        // toList stores a new list, so later changes to the model's list do not alter the config's
        // list.
        scriptConfig.scheduledScripts = listModel.scripts.toList()
    }

    internal fun applyCurrentEdit() {
        if (!lockout) {
            currentScript?.run {
                name = scheduleEditor.nameField.text
                enabled = scheduleEditor.enabled.isSelected
                cronExpression = scheduleEditor.cronEditor.cronString
                script = scriptArea.userScript
                // updated re-sorts the model, because the name just written may move the script to
                // another position.
                listModel.updated(this)
            }
        }
    }


    /**
     * The validator returns true when a candidate name equals the name of any script in the model.
     * The name list is rebuilt for every candidate checked.
     */
    internal fun nextName(base: String): String = NameUtil.nextName(base, NameUtil.NameValidator { nextName ->
        return@NameValidator nextName in listModel.scripts.map { script -> script.name }
    })

    override fun getIcon(): Icon {
        return scriptIcon
    }

    override fun getTitleKey(): String {
        return "GlobalScriptEditor.ScheduledScripts"
    }

    override fun installHints(hints: Map<String, List<ScriptFunctionHint>>) {
        // Hints are installed on the text editor inside scriptArea, the only code area in this
        // panel.
        ScriptIntelliHints.install(scriptArea.editor, hints)
    }


    /* types and classes */
    internal class ScheduledScriptListModel : AbstractListModel<ScheduledScript>() {
        /**
         * This is the backing list shared with the renderer and doSave. init replaces its contents
         * directly, without firing list events.
         */
        val scripts: MutableList<ScheduledScript> = ArrayList()

        private val comparator = Comparators.alphaNumeric(
            ScheduledScriptEditorSamJavaUtilFunctionFunctionClosure0(ScheduledScriptEditorScheduledScriptListModelComparatorClosure)
        )

        override fun getSize(): Int {
            return scripts.size
        }

        override fun getElementAt(index: Int): ScheduledScript {
            return scripts[index]
        }

        fun updated(script: ScheduledScript) {
            val oldIndex = scripts.indexOf(script)
            scripts.sortWith(comparator)
            val newIndex = scripts.indexOf(script)
            // Any row whose position changed, or one that was not found (index -1), repaints the
            // whole list. For example, renaming the script at row 2 so that it sorts to row 0
            // refreshes everything, while an edit that leaves it at row 2 refreshes only that row.
            if (oldIndex != newIndex || oldIndex <= -1) {
                fireContentsChanged(this, 0, scripts.size - 1)
            } else {
                fireContentsChanged(this, oldIndex, oldIndex)
            }
        }

        fun delete(script: ScheduledScript) {
            // The index is read before removal because it is needed for the event. If the script
            // is absent, remove returns false and no event fires.
            val index = scripts.indexOf(script)
            if (scripts.remove(script)) {
                fireIntervalRemoved(this, index, index)
            }
        }

        fun add(script: ScheduledScript) {
            scripts.add(script)
            scripts.sortWith(comparator)
            // New scripts are appended and the list is re-sorted, so a full-range change event is
            // fired instead of an insert event.
            fireContentsChanged(this, 0, scripts.size - 1)
        }
    }

    /**
     * MigLayout gives 16-pixel insets and two columns that wrap after the second component; the
     * first column fills its width.
     */
    internal inner class ScheduleEditor : JPanel(MigLayout("ins 16, wrap 2, fillx", "[fill][]")) {
        val nameField = JTextField(20)
        val enabled = SelfDescribingCheckBox(
            true,
            BundleUtil.i18n("words.enabled"), BundleUtil.i18n("words.disabled")
        )

        val cronEditor = CronScheduleEditor()

        /**
         * The preview label starts with the localized "unavailable" text inside a titled border.
         */
        val preview: JLabel = JLabel(BundleUtil.i18n("words.unavailable")).apply {
            border = BorderFactory.createTitledBorder(BundleUtil.i18n("words.preview"))
        }

        init {
            add(HeaderLabel.forKey("ScheduledScriptEditor.Fields.Name.Title"))
            add(HeaderLabel.forKey("ScheduledScriptEditor.Fields.Event.Title"))

            add(nameField)
            add(enabled, "align right")

            // The cron editor spans both columns and takes the spare horizontal space.
            add(cronEditor, "pushx, span 2")
            add(preview, "span 2")

            // This goes through the setEnabled override below, so every child field also starts
            // disabled.
            isEnabled = false
            Listen.toStateChange(enabled, ScheduledScriptEditorScheduleEditorClosure(this))
            Listen.toDocumentChange(nameField, ScheduledScriptEditorScheduleEditorClosure2(this))
            Listen.toProperty(cronEditor, "cronString", ScheduledScriptEditorScheduleEditorClosure3(this))
        }

        /**
         * Plain Swing setEnabled does not reach child components, so this sets each direct child
         * before the panel itself.
         */
        override fun setEnabled(enabled: Boolean) {
            components.forEach { component ->
                component.isEnabled = enabled
            }

            super.setEnabled(enabled)
        }
    }

    private inner class ScheduledScriptRenderer : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(
            list: JList<*>,
            value: Any,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): Component {
            // The super call applies the list's selection colors and resets the icon. This single
            // renderer instance is then customised for each row.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            border = BorderFactory.createEmptyBorder(0, 8, 0, 8)

            val script = value as ScheduledScript

            val sb = StringBuilder()

            // The name is HTML-escaped so markup characters show literally; for example, a<b
            // becomes a&lt;b.
            sb.append("<html>")
                .append(StringEscapeUtils.escapeHtml4(script.name))

            // If the script isn't enabled, show it in italics with a "disabled" suffix
            if (!script.enabled) {
                // "<html>" is at index 0, so the span is inserted at offset 6, just after the tag.
                // A disabled script named x becomes <html><span style="font-style:italic;color:
                // gray;">x&nbsp;(disabled)</span>. Gray is left out when the row is selected, so
                // the selection colors stay readable.
                sb.append("&nbsp;(")
                    .append(BundleUtil.i18n("words.disabled"))
                    .append(")")
                    .insert(sb.indexOf("<html>") + 6, "<span style=\"font-style:italic;" + (if (!isSelected) {
                    "color: gray;"
                } else {
                    ""
                }) + "\">")
                    .append("</span>")
            }

            setText(sb.toString())

            // warn the user if duplicate names are found
            val nameCount = listModel.scripts.count { it.name == script.name }
            // Two or more scripts with this name mark every one of them with the warning icon and
            // a tooltip.
            if (nameCount > 1) {
                icon = IgnitionLookAndFeel.StatusIcons.WarningIcon
                toolTipText =
                    BundleUtil.i18n("ScheduledScriptEditor.Warning.DuplicateName", script.name)
            }

            return this
        }
    }

    internal inner class DeleteAction(bundleKey: String) : BaseAction(bundleKey, deleteIcon) {
        override fun actionPerformed(ae: ActionEvent?) {
            // Nothing happens when no script is selected.
            currentScript?.run {
                val confirm = ErrorUtil.showConfirm (
                    this@ScheduledScriptEditor,
                    "<html><p style=\"width:300px;\">" +
                        BundleUtil.i18n("ScheduledScriptEditor.Dialog.ConfirmDelete.Message", name),
                    BundleUtil.i18n("ScheduledScriptEditor.Dialog.ConfirmDelete.Title")
                )

                // Deletion happens only when the dialog returns true. The selection is then
                // cleared so no deleted row stays selected.
                if (confirm == true) {
                    listModel.delete(this)
                    scriptList.clearSelection()
                }
            }
        }

        override fun evaluateEnabled(): Boolean {
            return currentScript != null
        }
    }

    companion object {
        /**
         * The icons are created once and shared by every editor instance.
         */
        private val scriptIcon: Icon = VectorIcons.getInteractive("scheduled-scripts")
        private val deleteIcon: Icon = VectorIcons.get("delete")
        private val newIcon: Icon = VectorIcons.get("add")

        /**
         * Used both for the editor's initial text and for compiling in doSave, so the compiled
         * function has the same header the user sees. A null body becomes a single tab.
         */
        internal fun buildDocString(userScript: String?): String =
            ExtensionCodeEditor
                .headerBuilder()
                .name("onScheduledEvent")
                .desc("A scheduled script that will execute periodically on the gateway.")
                .defaultImpl(userScript ?: "\t")
                .build()

        // Gets the plain English description of a cron expression. The CronDescriptor library will throw if given
        // an invalid cron expression, so we want to catch that and just kick out a little message saying it couldn't
        // parse it.
        internal fun getCronDescription(cronExpression: String?): String =
            runCatching { CronExpressionDescriptor.getDescription(cronExpression.orEmpty()) }
                .getOrElse {
                    // A null expression is passed as an empty string. runCatching catches any
                    // exception from the parser, not just syntax errors, and returns this
                    // localized message instead.
                    BundleUtil.i18n("CronSchedule.Panel.CronDescriptor.Invalid")
                }
    }

}
