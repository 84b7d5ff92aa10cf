/*
 * Passes only true values on to the wrapped collector and drops every false.
 */
package com.garvozo.ignition.designer.tags.creator

import kotlinx.coroutines.flow.FlowCollector

class TrueFilterCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
