/*
 * Holds the clear and search buttons, which call the view model directly, and keeps the clear
 * button's enabled state in step with each value of vm.search. The state is set on the main
 * dispatcher because it touches a Swing component.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.common.BundleUtil
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.miginfocom.swing.MigLayout

/**
 * The buttons below the filters: clear the filters, and run the search.
 */
class SearchActionsPanel(
    scope: CoroutineScope,
    private val vm: TagReportToolViewModel,
) : JPanel(MigLayout("fillx, ins 12")) {

    val clearButton = JButton(BundleUtil.i18n("TagReportToolDialog.Action.Clear")).apply {
        addActionListener { vm.clear() }
    }

    val searchButton = JButton(BundleUtil.i18n("TagReportToolDialog.Action.Search")).apply {
        addActionListener { vm.runSearch() }
    }

    init {
        // No top line, so the panel joins the filter area above it.
        border = BorderFactory.createMatteBorder(0, 1, 1, 1, IgnitionLookAndFeel.Colors.Base500)
        // The shared size group gives both buttons the same width; gapleft push keeps them at the
        // right edge.
        add(clearButton, "gapleft push, sg buttons")
        add(searchButton, "sg buttons")

        // Clearing is offered only while some filter is set.
        scope.launch {
            vm.search.collect { model ->
                withContext(Dispatchers.Main) { clearButton.isEnabled = !model.isCleared }
            }
        }
    }
}
