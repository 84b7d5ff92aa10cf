/*
 * Root of a staging tree. It is a staging node with no parent that takes its edit rights from the
 * provider's properties, is never shown as disabled, and starts loading its children in the
 * background once it is installed in a model.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.TagTreeModel
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.EditRights
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.tree.node.TagSource
import com.garvozo.ignition.designer.tags.tree.node.staging.StagingNode

class RootStagingNode(
    session: TagCreatorSession,
    val providerProps: TagProviderProps,
    info: NodeBrowseInfo,
    stagingSource: TagSource
) : StagingNode(session, info, stagingSource, null) {
    override val showAsDisabled = false

    override fun install(model: TagTreeModel, index: Int) {
        // The base install runs before any browsing starts.
        super.install(model, index)
        maybeBrowseAsync()
    }

    override fun getEditRights(): EditRights = providerProps.editRights
}
