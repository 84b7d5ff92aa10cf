/*
 * Adapts a Boolean collector to accept staged details, passing on only each value's hasChanges
 * flag, one emission per input.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.common.TagCreatorUtil
import kotlinx.coroutines.flow.FlowCollector

class HasChangesCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<TagCreatorUtil.StagedDetails> {
    override suspend fun emit(value: TagCreatorUtil.StagedDetails) {
        collector.emit(value.hasChanges)
    }
}
