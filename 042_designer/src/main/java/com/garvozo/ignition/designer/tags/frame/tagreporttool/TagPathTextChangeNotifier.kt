package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.designer.ext.onTextChange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce

// Pushes debounced edits of the tag path field into the view model's search.
internal class TagPathTextChangeNotifier(
    private val tagPathPanel: SearchFiltersPanel.TagPathPanel,
    private val panel: SearchFiltersPanel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs until the scope is cancelled, because collect never returns for a live text stream.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Debounce of 100 ms means a burst of keystrokes sends only the last text to the view
        // model.
        tagPathPanel.tagPathField.textField.onTextChange(false)
            .debounce(100)
            .collect(TextChangeCollector(panel))
    }
}
