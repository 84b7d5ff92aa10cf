/*
 * Runs the tag path panel's showTagPicker callback, and does nothing when it is null.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

internal class ShowTagPickerAction(private val panel: SearchFiltersPanel.TagPathPanel) : () -> Unit {
    override fun invoke() {
        panel.showTagPicker?.run()
    }
}
