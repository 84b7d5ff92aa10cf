/*
 * Forwards each emitted key's collision map value to the wrapped collector.
 */
package com.garvozo.ignition.designer.tags.creator

import kotlinx.coroutines.flow.FlowCollector

class CollisionMapCollector(
    private val collector: FlowCollector<Any?>,
    private val panel: MainStagingPanel.ImportActionPanel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // getValue throws for a key missing from the map.
        collector.emit(panel.collisionMap.getValue(value))
    }
}
