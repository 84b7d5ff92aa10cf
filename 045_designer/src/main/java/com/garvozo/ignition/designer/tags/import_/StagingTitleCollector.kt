/*
 * Wraps another string collector and turns each value into a localized staging title that also
 * includes the session's provider before passing it on. The provider is read again on every emit,
 * so the title follows the session's current provider.
 */
package com.garvozo.ignition.designer.tags.import_

import com.garvozo.ignition.common.BundleUtil

import kotlinx.coroutines.flow.FlowCollector

internal class StagingTitleCollector(
    private val collector: FlowCollector<String>,
    private val strategy: ImportBrowseStrategy,
) : FlowCollector<String> {
    
    override suspend fun emit(value: String) {
        val importBrowseTitle =
            BundleUtil.i18n(
                "Designer.Panels.TagCreator.Staging.Title", strategy.session.provider,
                value,
            )
        collector.emit(importBrowseTitle)
    }
}
