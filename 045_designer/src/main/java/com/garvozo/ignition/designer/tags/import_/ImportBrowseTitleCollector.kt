/*
 * Wraps another string collector so that each emitted value becomes a localized import browse
 * title before it is passed on. The form of the title depends on the session's UDT and tag counts,
 * which are read again on every emit.
 */
package com.garvozo.ignition.designer.tags.import_

import com.garvozo.ignition.common.BundleUtil

import kotlin.math.max

import kotlinx.coroutines.flow.FlowCollector

internal class ImportBrowseTitleCollector(
    private val collector: FlowCollector<String>,
    private val strategy: ImportBrowseStrategy,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        val udtCount = strategy.session.udtCount
        val tagCount = strategy.session.tagCount

        // When only one kind of item is present, the title shows its count
        val importBrowseTitle =  if (udtCount != 0L && tagCount != 0L) {
            BundleUtil.i18n("Designer.Panels.TagCreator.Import.Browse.Title", value)
        } else {
            BundleUtil.i18n(
                "Designer.Panels.TagCreator.Import.Browse.TitleWithCount",
                value,
                max(tagCount, udtCount),
            )
        }
        collector.emit(importBrowseTitle)
    }
}
