package com.garvozo.ignition.designer.tags.frame.tagreporttool

import kotlin.jvm.functions.Function0

internal class SearchFiltersPanelTagPathPanelTagPathFieldClosure(private val panel: SearchFiltersPanel.TagPathPanel) : Function0<Unit> {
    override fun invoke() {
        // Does nothing when no tag picker action has been set.
        panel.showTagPicker?.run()
    }
}
