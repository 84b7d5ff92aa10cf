/*
 * Writes each emitted tag path into the panel's text field.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import kotlinx.coroutines.flow.FlowCollector

class TagPathFieldUpdater(private val panel: SearchFiltersPanel) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        // An equal value is skipped, so the field's text and its document events are left
        // untouched.
        if (panel.tagPathPanel.textField.text != value) {
            panel.tagPathPanel.textField.text = value
        }
    }

}
