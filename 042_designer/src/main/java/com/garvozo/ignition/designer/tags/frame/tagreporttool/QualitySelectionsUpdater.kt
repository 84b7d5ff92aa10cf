/*
 * Passes each new set of quality tree selections to the view model unchanged, leaving state and
 * handling to updateQualitySelections.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.common.model.values.QualityCode

internal class QualitySelectionsUpdater(private val viewModel: TagReportToolViewModel) :
    (Array<TreeComboBoxPanel.SelectionPath<out QualityCode>>) -> Unit {
    override fun invoke(selections: Array<TreeComboBoxPanel.SelectionPath<out QualityCode>>) {
        viewModel.updateQualitySelections(selections)
    }
}
