/*
 * Shows tag references in a table that is filtered by a chosen time window, with an optional
 * details tree below it in a vertical split pane. Setting `data` filters the list and replaces the
 * table model. Selecting a row rebuilds the details tree for that row's reference. The time filter
 * choice and whether details are shown live in companion state, so every panel instance shares
 * them and they carry over to panels created later.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.gui.Listen
import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.x
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.plaf.ComboListCellRenderer
import com.jidesoft.swing.JideToggleButton
import java.awt.event.ActionEvent
import java.time.Instant
import java.time.Period
import java.time.ZonedDateTime
import javax.swing.AbstractAction
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.JSplitPane
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import kotlin.properties.Delegates
import net.miginfocom.swing.MigLayout

internal class ReferenceTablePanel(context: DesignerContext) : JPanel(MigLayout("ins 0, gap 6, wrap 1")) {

    val table = ReferenceTable(context.impl)
    private val countLabel = CountLabel("ReferencesCount")
    private val tablePanel = JPanel(MigLayout("ins 0, fill")).apply {
        add(JScrollPane(table), "push, grow, wrap")
        add(countLabel, "ax right")
    }

    private val details = ReferenceDetailsTree(context)
    private val detailsPanel = JPanel(MigLayout("ins 0, gap 0, fill, wrap 1")).apply {
        add(
            horizontalToolbar(
                JLabel(getI18n("TagDiagnostics.Tab.ReferenceLog.TraceDetails")),
                collapseAllButton(details::collapseAll),
                expandAllButton(details::expandAll),
            ),
            "growx"
        )
        add(JScrollPane(details), "push, grow")
    }

    /**
     * When details are hidden, the split pane starts with no bottom component.
     */
    private val splitPane = JSplitPane(JSplitPane.VERTICAL_SPLIT, tablePanel, if (persistentShowDetails) detailsPanel else null).apply {
        resizeWeight = .75
    }

    /**
     * Captures the default divider size before it can be set to 0, so showing details again can
     * restore it.
     */
    private val dividerSize = splitPane.dividerSize

    /**
     * The observer runs only on assignment, not for the initial value, so `init` sets the starting
     * divider size itself. Each change is written back to the shared companion flag.
     */
    private var traceDetailIsVisible: Boolean by Delegates.observable(persistentShowDetails) { _, _, isVisible ->
        persistentShowDetails = isVisible
        if (isVisible) {
            splitPane.bottomComponent = detailsPanel
            splitPane.setDividerLocation(.75)
            splitPane.setDividerSize(dividerSize)
        } else {
            splitPane.bottomComponent = null
            splitPane.setDividerSize(0)
        }
    }

    /**
     * The full, unfiltered list is kept so that a change of time filter can filter it again from
     * the start.
     */
    var data: List<TagReference> = emptyList()
        set(newReferences) {
            updateTable(newReferences)
            field = newReferences
        }

    private val timeFilterCombo = JComboBox(TimeFilterOption.values())

    private val toolBar = horizontalToolbar(
        JideToggleButton(object : AbstractAction(
            null,
            VectorIcons.get("description")
        ) {
            init {
                // Makes the toggle start in the same state as the current details visibility.
                isSelected = traceDetailIsVisible
            }

            override fun actionPerformed(e: ActionEvent) {
                traceDetailIsVisible = !traceDetailIsVisible
                isSelected = traceDetailIsVisible
            }
        }),
        JSeparator(JSeparator.VERTICAL).apply {
            preferredSize = 1 x 24
        },
        JLabel(getI18n("TagDiagnostics.Tab.ReferenceLog.TimeFilter.Label")),
        timeFilterCombo,
    )

    init {
        splitPane.setDividerSize(if (persistentShowDetails) dividerSize else 0)

        // Intermediate selection events are skipped. A cleared selection (-1) is clamped to 0, so
        // the first row is used. A cell that is not a `TagReference` gives an empty root.
        table.selectionModel.addListSelectionListener { e ->
            if (!e.valueIsAdjusting) {
                details.model = DefaultTreeModel(
                    (table.model
                        ?.getValueAt(
                            table.convertRowIndexToModel(table.selectedRow.coerceIn(0, table.rowCount)),
                            ReferenceTableColumns.Reference.ordinal
                        ) as? TagReference)
                        ?.let { ReferenceDetailsTreeNode.ReferenceItem(it) }
                        ?: DefaultMutableTreeNode(null)
                )
                details.expandAll()
            }
        }

        timeFilterCombo.renderer = object : ComboListCellRenderer() {
            override fun getListCellRendererComponent(
                list: JList<*>?,
                value: Any?,
                index: Int,
                selected: Boolean,
                focused: Boolean,
            ): java.awt.Component {
                super.getListCellRendererComponent(list, value, index, selected, focused)
                // The display text comes from an i18n key built from the enum constant's name, for
                // example `...TimeFilterOption.LAST_7_DAYS`.
                text = getI18n("TagDiagnostics.Tab.ReferenceLog.TimeFilterOption.${(value as TimeFilterOption).name}")
                return this
            }
        }

        // Restores the filter that any panel last chose. The listener is added afterwards, so this
        // does not trigger a refilter.
        timeFilterCombo.selectedItem = lastSelectedTimeFilter

        Listen.toCombobox(timeFilterCombo) {
            lastSelectedTimeFilter = it
            updateTable(data)
        }

        add(toolBar, "growx")
        add(splitPane, "push, grow")

    }

    private fun updateTable(newReferences: List<TagReference>) {
        // `ANY_TIME` is special-cased and passes the list through, so its zero period is never
        // subtracted.
        val filteredData = if (lastSelectedTimeFilter == TimeFilterOption.ANY_TIME) {
            newReferences
        } else {
            // For example, `LAST_3_MONTHS` subtracts three calendar months from the current zoned
            // time. A reference is kept when its epoch-millis `time` is at or after that instant.
            val since = ZonedDateTime.now().minus(lastSelectedTimeFilter.period).toInstant()
            newReferences.filter { Instant.ofEpochMilli(it.time) >= since }
        }

        table.model = ReferenceTableModel(filteredData)
        // The count shows only the rows that passed the filter, not the size of the full list.
        countLabel.setCount(table.model?.rowCount ?: 0)
    }

    /**
     * These values belong to the class rather than an instance, so they are shared by every panel
     * in the same JVM.
     */
    companion object {
        private var lastSelectedTimeFilter = TimeFilterOption.ANY_TIME
        private var persistentShowDetails: Boolean = true
    }

    /**
     * Each option's period is subtracted from the current time to find the cutoff. Day options
     * count calendar days, and month options count calendar months.
     */
    enum class TimeFilterOption(val period: Period) {
        YESTERDAY(Period.ofDays(1)),
        LAST_7_DAYS(Period.ofDays(7)),
        LAST_30_DAYS(Period.ofDays(30)),
        LAST_3_MONTHS(Period.ofMonths(3)),
        LAST_6_MONTHS(Period.ofMonths(6)),
        LAST_12_MONTHS(Period.ofMonths(12)),
        ANY_TIME(Period.ZERO),
    }
}
