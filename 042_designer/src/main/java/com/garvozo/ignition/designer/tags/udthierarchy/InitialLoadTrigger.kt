package com.garvozo.ignition.designer.tags.udthierarchy

import kotlinx.coroutines.flow.FlowCollector

// onStart action: emits an initial Unit so the hierarchy root is loaded right away
internal class InitialLoadTrigger : suspend (FlowCollector<Unit>) -> Unit {
    /**
     * Emits once per collection, so every new collector loads the root once.
     */
    override suspend fun invoke(collector: FlowCollector<Unit>) {
        // The emitted value carries no data; downstream reacts only to the event itself.
        collector.emit(Unit)
    }
}
