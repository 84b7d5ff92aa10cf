/*
 * Edits the search's property filters as Swing rows: one bordered panel per AND group, one row of
 * property, operator, value and remove button per condition, and an "or" label between groups. The
 * local groups list mirrors the view model; each edit builds a new list from it, stores it and
 * passes it to vm.modifySearch through commit. Row listeners capture group and filter indexes, so
 * every change that adds or removes a row rebuilds all panels through show, while edits inside a
 * row leave the widgets in place.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.ComparisonOperator
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition.PropertyStateOperator
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.designer.tags.frame.tagreporttool.category.PropertyQueryCategory
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.PropertyFilter
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.PropertyFilterAndGroup
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.PropertyFilterOrGroup
import com.jidesoft.swing.JideButton
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.miginfocom.swing.MigLayout

/**
 * Editor of the property filters of the search: groups of conditions on tag properties, where a
 * tag matches when all conditions of any one group hold. Each change goes to the view model; a
 * change that comes from elsewhere (a loaded report, pasted JSON) rebuilds the editor.
 */
class GroupContainerPanel(
    private val scope: CoroutineScope,
    private val vm: TagReportToolViewModel,
) : JPanel(MigLayout("ins 8 0 0 0, fillx, wrap 1")) {

    /**
     * The operator of a condition: a comparison with a value, or a test of the property's state.
     */
    private class OperatorChoice(val comparison: ComparisonOperator?, val state: PropertyStateOperator?) {
        /**
         * Every entry of operators sets exactly one of the two fields, which is what keeps state!!
         * from failing; a state named A_B shows as "a b".
         */
        override fun toString(): String = comparison?.displayValue ?: state!!.name.replace('_', ' ').lowercase()

        /**
         * Both fields must equal the filter's, so a comparison choice never matches a state
         * filter.
         */
        fun matches(filter: PropertyFilter) = filter.comparison == comparison && filter.state == state
    }

    /**
     * All comparison operators come before all state operators, so operators.first() is the first
     * comparison operator, the fallback selection of a row.
     */
    private val operators: List<OperatorChoice> =
        ComparisonOperator.entries.map { OperatorChoice(it, null) } +
            PropertyStateOperator.entries.map { OperatorChoice(null, it) }

    private val properties: List<Property<*>> = PropertyQueryCategory.all.flatMap { c -> c.items.map { it.property } }

    /**
     * Holds the groups as last shown or committed; the indexes captured by row listeners point
     * into this list.
     */
    private var groups: List<PropertyFilterAndGroup> = emptyList()

    private val groupsPanel = JPanel(MigLayout("ins 0, fillx, wrap 1, gap 0 8"))

    init {
        val title = JLabel(BundleUtil.i18n("TagReportToolDialog.Filter.Properties.Title")).apply {
            font = font.deriveFont(Font.BOLD)
        }
        val addGroup = JideButton(BundleUtil.i18n("TagReportToolDialog.Filter.Properties.AddGroup"), VectorIcons.get("add")).apply {
            addActionListener { commit(groups + PropertyFilterAndGroup(listOf(newFilter())), true) }
        }
        add(title, "split 2, growx")
        add(addGroup, "gapleft push")
        add(groupsPanel, "growx")

        show(vm.search.value.properties)
        scope.launch {
            // distinctUntilChanged ignores search changes outside the property filters, and
            // drop(1) skips the value already drawn just above.
            vm.search.map { it.properties }.distinctUntilChanged().drop(1).collect { orGroup ->
                withContext(Dispatchers.Main) {
                    // Redraws only if this value is still the latest, so a stale one is skipped,
                    // and only if it differs from groups, so the echo of the editor's own commit
                    // does not rebuild the rows while the user types. UNSUPPORTED is redrawn even
                    // when its groups equal the local ones, so its notice appears.
                    if (orGroup == vm.search.value.properties &&
                        (orGroup.andGroups != groups || orGroup === PropertyFilterOrGroup.UNSUPPORTED)
                    ) {
                        show(orGroup)
                    }
                }
            }
        }
    }

    private fun newFilter() = PropertyFilter(WellKnownTagProps.Name, ComparisonOperator.Like, null, "")

    private fun show(orGroup: PropertyFilterOrGroup) {
        groups = orGroup.andGroups
        groupsPanel.removeAll()
        if (orGroup === PropertyFilterOrGroup.UNSUPPORTED) {
            groupsPanel.add(JLabel(BundleUtil.i18n("TagReportToolDialog.Filter.Properties.Unsupported")))
        }
        groups.forEachIndexed { index, group ->
            if (index > 0) {
                groupsPanel.add(JLabel(BundleUtil.i18n("TagReportToolDialog.Filter.Properties.Or")), "ax center")
            }
            groupsPanel.add(groupPanel(index, group), "growx")
        }
        groupsPanel.revalidate()
        groupsPanel.repaint()
    }

    /**
     * Sends the changed groups to the view model; [rebuild] redraws the editor, which additions and
     * removals need and typing must not have.
     */
    private fun commit(newGroups: List<PropertyFilterAndGroup>, rebuild: Boolean) {
        // Set before modifySearch so that the value coming back through the collector in init
        // equals groups and causes no rebuild.
        groups = newGroups
        vm.modifySearch { copy(properties = PropertyFilterOrGroup(newGroups)) }
        if (rebuild) {
            show(PropertyFilterOrGroup(newGroups))
        }
    }

    /**
     * Swaps one condition without a rebuild by default, so the row's widgets, focus and caret
     * survive; the row count does not change.
     */
    private fun replaceFilter(groupIndex: Int, filterIndex: Int, filter: PropertyFilter, rebuild: Boolean = false) {
        val updated = groups.mapIndexed { i, group ->
            if (i != groupIndex) group
            else group.copy(properties = group.properties.mapIndexed { j, f -> if (j == filterIndex) filter else f })
        }
        commit(updated, rebuild)
    }

    /**
     * Four columns per condition: property and value share the spare width 40 to 60, operator and
     * remove button keep their size; the add and remove buttons share the last row.
     */
    private fun groupPanel(groupIndex: Int, group: PropertyFilterAndGroup): JPanel =
        JPanel(MigLayout("ins 6, fillx, wrap 4", "[grow 40, fill][][grow 60, fill][]")).apply {
            border = BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border)
            group.properties.forEachIndexed { filterIndex, filter ->
                addConditionRow(this, groupIndex, filterIndex, filter)
            }
            val addCondition = JideButton(BundleUtil.i18n("TagReportToolDialog.Filter.Properties.AddCondition"), VectorIcons.get("add")).apply {
                addActionListener {
                    // Reads groups at click time rather than the group passed in, so edits made in
                    // this group since it was drawn are kept.
                    val updated = groups.mapIndexed { i, g -> if (i == groupIndex) g.copy(properties = g.properties + newFilter()) else g }
                    commit(updated, true)
                }
            }
            add(addCondition, "span, split 2")
            val removeGroup = JideButton(BundleUtil.i18n("TagReportToolDialog.Filter.Properties.RemoveGroup"), VectorIcons.get("delete")).apply {
                addActionListener { commit(groups.filterIndexed { i, _ -> i != groupIndex }, true) }
            }
            add(removeGroup, "gapleft push")
        }

    private fun addConditionRow(panel: JPanel, groupIndex: Int, filterIndex: Int, filter: PropertyFilter) {
        // The row's own property goes first and distinctBy keeps the first of each name, so it
        // always sits at index 0 and shows even when no category lists it; with Name in the
        // categories the list starts with Name and holds no second Name.
        val propertyChoices = (listOf(filter.property) + properties).distinctBy { it.name }
        val propertyCombo = JComboBox(propertyChoices.map { it.name }.toTypedArray()).apply {
            selectedItem = filter.property.name
        }
        val operatorCombo = JComboBox(operators.toTypedArray()).apply {
            selectedItem = operators.firstOrNull { it.matches(filter) } ?: operators.first()
        }
        val valueField = JTextField(filter.value, 10).apply { isEnabled = filter.state == null }
        val remove = JideButton(VectorIcons.get("delete")).apply {
            addActionListener {
                // A group whose isEmpty reports true after the removal is dropped, so no empty
                // panel remains.
                val updated = groups.mapIndexed { i, g ->
                    if (i == groupIndex) g.copy(properties = g.properties.filterIndexed { j, _ -> j != filterIndex }) else g
                }.filterNot { it.isEmpty() }
                commit(updated, true)
            }
        }

        fun current(): PropertyFilter {
            // A selected index of -1 maps to 0, the row's own property.
            val property = propertyChoices[propertyCombo.selectedIndex.coerceAtLeast(0)]
            val operator = operatorCombo.selectedItem as OperatorChoice
            return PropertyFilter(property, operator.comparison, operator.state, valueField.text)
        }

        // Listeners are attached after the preselections above, so building a row sends nothing to
        // the view model.
        propertyCombo.addActionListener { replaceFilter(groupIndex, filterIndex, current()) }
        operatorCombo.addActionListener {
            valueField.isEnabled = (operatorCombo.selectedItem as OperatorChoice).state == null
            replaceFilter(groupIndex, filterIndex, current())
        }
        // Every insert or removal commits at once without a rebuild, so the field keeps focus
        // while typing.
        valueField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = replaceFilter(groupIndex, filterIndex, current())
            override fun removeUpdate(e: DocumentEvent) = replaceFilter(groupIndex, filterIndex, current())
            override fun changedUpdate(e: DocumentEvent) = replaceFilter(groupIndex, filterIndex, current())
        })

        panel.add(propertyCombo)
        panel.add(operatorCombo)
        panel.add(valueField)
        panel.add(remove)
    }
}
