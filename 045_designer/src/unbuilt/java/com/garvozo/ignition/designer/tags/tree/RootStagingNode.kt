/*
 * Root of a staging tree. Its edit rights come from the provider properties, and it starts
 * browsing its children as soon as it is installed in a model.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.TagTreeModel
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.EditRights
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.tree.node.TagSource
import com.garvozo.ignition.designer.tags.tree.node.staging.StagingNode

internal class RootStagingNode(
    session: TagCreatorSession,
    val providerProps: TagProviderProps,
    info: NodeBrowseInfo,
    stagingSource: TagSource,
) : StagingNode(session, info, stagingSource, null) {

    /**
     * Nothing in this class sets this flag, so the root is never drawn disabled.
     */
    private var showAsDisabled = false

    override fun getShowAsDisabled(): Boolean = showAsDisabled

    override fun install(model: TagTreeModel, index: Int) {
        // The base install runs first, so the node is attached to the model at this index before
        // browsing begins.
        super.install(model, index)

        maybeBrowseAsync()
    }

    override val editRights: EditRights
        get() = providerProps.editRights
}
