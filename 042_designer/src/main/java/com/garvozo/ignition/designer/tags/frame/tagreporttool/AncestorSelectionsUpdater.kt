/*
 * Passes each new set of ancestor tree selections straight to the view model's UDT selections, so
 * the view model holds that state.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.common.tags.browsing.TypeDefBrowseValue

internal class AncestorSelectionsUpdater(private val viewModel: TagReportToolViewModel) :
    (Array<TreeComboBoxPanel.SelectionPath<out TypeDefBrowseValue>>) -> Unit {
    override fun invoke(selections: Array<TreeComboBoxPanel.SelectionPath<out TypeDefBrowseValue>>) {
        viewModel.updateUdtSelections(selections)
    }
}
