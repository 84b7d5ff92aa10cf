/*
 * Supplies the staging tree panel for an OPC browse. When staging is not ignored, each call builds
 * a new StagingTreeContainerPanel bound to the strategy's session, with its tab selection fixed to
 * tags. Otherwise it returns null.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.designer.tags.creator.StagingTreeContainerPanel
import com.garvozo.ignition.designer.tags.import_.ImportBrowsePanel
import kotlinx.coroutines.flow.flowOf

internal class StagingPanelFactory(
    private val ignoreStaging: Boolean,
    private val browseStrategy: OpcBrowseStrategy,
) : () -> StagingTreeContainerPanel? {

    override fun invoke(): StagingTreeContainerPanel? =
        if (!ignoreStaging)
            StagingTreeContainerPanel(
                session = browseStrategy.session,
                selectedTypeFlow = flowOf(
                    ImportBrowsePanel.TabSelection.TAGS,
                ),
            )
        else null
}
