/*
 * Turns the panel's two checkbox states into tag query options, and returns a copy of the given
 * model with those options set.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.common.tags.query.TagQuery

internal class CheckBoxOptionsModifier(private val panel: SearchFiltersPanel) :
    Function1<TagReportModel, TagReportModel> {
    override fun invoke(modifySearch: TagReportModel): TagReportModel {
        // The checkboxes are read on every call, so the result follows the current UI state.
        val options =
            TagQuery.Options.builder()
                .includeUdtMembers(panel.includeMembers.isSelected)
                .includeUdtDefinitions(panel.includeTypesFolder.isSelected)
                .build()

        return modifySearch.copy(options = options)
    }
}
