package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.common.model.values.QualifiedValue

/**
 * Keeps the dependant counts that were read: a bad quality means the count is not known.
 */
internal object GoodQualityFilter : (QualifiedValue) -> Boolean {
    /**
     * Only the quality is checked; a good value passes whatever count it holds.
     */
    override fun invoke(value: QualifiedValue): Boolean = value.quality.isGood
}
