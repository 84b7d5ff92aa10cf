/*
 * A suspend function object that emits false once into a Boolean collector and then returns.
 */
package com.garvozo.ignition.designer.tags.creator

import kotlinx.coroutines.flow.FlowCollector

internal class InitialNoChangesEmitter : suspend (FlowCollector<Boolean>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Boolean>) {
        collector.emit(false) // initial value before any upstream emission
    }
}
