/*
 * Maps each staged-details value to its updatedTypes flag and emits that Boolean to the wrapped
 * collector, one per input.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.common.TagCreatorUtil
import kotlinx.coroutines.flow.FlowCollector

class UpdatedTypesCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<TagCreatorUtil.StagedDetails> {
    override suspend fun emit(value: TagCreatorUtil.StagedDetails) {
        collector.emit(value.updatedTypes)
    }
}
