package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType

/**
 * Keeps the allowed types that are atomic tags, the ones a "new tag" action is made for.
 */
internal object AtomicTagTypeFilter : (TagTypeDescriptor) -> Boolean {
    /**
     * Compares only the object type; every other type, UdtInstance included, is left out.
     */
    override fun invoke(descriptor: TagTypeDescriptor): Boolean = descriptor.objectType == TagObjectType.AtomicTag
}
