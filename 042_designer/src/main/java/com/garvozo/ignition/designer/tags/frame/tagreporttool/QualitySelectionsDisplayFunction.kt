/*
 * Builds the combo box label for the chosen quality codes from the last part of each path.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.model.values.QualityCode

internal object QualitySelectionsDisplayFunction :
    (Array<TreeComboBoxPanel.SelectionPath<out QualityCode>>) -> String {

    override fun invoke(selections: Array<TreeComboBoxPanel.SelectionPath<out QualityCode>>): String {
        // No selection gives a single space, one or two show those last parts joined by comma,
        // e.g. "X, Y", and three or more show the bundle count message.
        return when (selections.size) {
            0 -> " "
            1, 2 -> selections.map { it.partAt(it.length - 1) }.joinToString(", ")
            else -> {
                BundleUtil.i18n(
                    "TagReportToolDialog.CheckBoxComboBox.Selected",
                    selections.size,
                )
            }
        }
    }
}
