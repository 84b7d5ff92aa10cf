/*
 * Makes the left pane's first slot match an optional header text: a text updates or inserts a
 * HeaderLabel there, and null removes an existing one.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.util.gui.HeaderLabel

import kotlinx.coroutines.CoroutineScope

// Shows, updates or removes the header label at the top of the left pane.
internal class BrowseHeaderUpdater(
    private val text: String?,
    private val panel: MainStagingPanel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (text != null) {
            // Reusing an existing label keeps repeat runs from stacking a second header.
            when (val existing = panel.leftPane.getComponent(0)) {
                is HeaderLabel -> existing.text = text
                else -> panel.leftPane.add(HeaderLabel(text), "hmin pref, wrap", 0)
            }
        } else if (panel.leftPane.getComponent(0) is HeaderLabel) {
            panel.leftPane.remove(0)
        }
    }
}
