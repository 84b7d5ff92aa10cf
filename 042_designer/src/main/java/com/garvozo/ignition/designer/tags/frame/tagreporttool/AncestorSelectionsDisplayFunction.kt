/*
 * Builds the combo box label from the selected type-definition paths, joining each path's parts
 * with "/".
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.browsing.TypeDefBrowseValue

internal object AncestorSelectionsDisplayFunction :
    (Array<TreeComboBoxPanel.SelectionPath<out TypeDefBrowseValue>>) -> String {

    override fun invoke(selections: Array<TreeComboBoxPanel.SelectionPath<out TypeDefBrowseValue>>): String {
        val paths = selections.map { path ->
            path.parts.joinToString(separator = "/")
        }
        // No selection gives a single space and one path shows itself, e.g. parts A and B give
        // "A/B"; two or more show the bundle message with the count.
        return when (paths.size) {
            0 -> " "

            1 -> paths.first()

            else -> {
                BundleUtil.i18n(
                    "TagReportToolDialog.CheckBoxComboBox.Selected", paths.size,
                )
            }
        }
    }
}
