package com.garvozo.ignition.designer.tags.frame.tagreporttool

internal class SearchFiltersPanelTagPathPanelTagPathFieldClosure(private val panel: SearchFiltersPanel.TagPathPanel) : () -> Unit {
    override fun invoke() {
        // Does nothing when no tag picker action has been set.
        panel.showTagPicker?.run()
    }
}
