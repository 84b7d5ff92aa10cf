/*
 * Supplies tree nodes from a TagCreatorSession's browse results rather than from a live tag
 * provider. browse runs the session call on the Default dispatcher and rejects results whose
 * quality is not good. It turns each description into a StagedNode, ImmutableFolderNode,
 * ImmutableNode or ErrorNode, giving each one this source and the caller's parent. The resulting
 * list is sorted with TAG_COMP. Config reads and writes go straight through to the same session.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.ErrorNode
import com.garvozo.ignition.common.config.BoundPropertySetDiff
import com.garvozo.ignition.common.tags.browsing.NodeAttribute
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.tree.node.staging.ImmutableFolderNode
import com.garvozo.ignition.designer.tags.tree.node.staging.ImmutableNode
import com.garvozo.ignition.designer.tags.tree.node.staging.StagedNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StagingSource(internal val session: TagCreatorSession) : TagSource {

    override suspend fun browse(
        parent: BrowseTreeNode,
        path: TagPath,
        single: Boolean
    ): MutableList<BrowseTreeNode> = withContext(Dispatchers.Default) {
        // The session browse runs inside withContext, so the caller's dispatcher is not occupied
        // by it.
        val results = session.browse(path, single)

        // A non-good quality fails the whole browse with its diagnostic message, while a null
        // quality lets the results through.
        results.resultQuality?.takeIf { it.isNotGood }?.let { resultQuality ->
            throw IllegalStateException(resultQuality.diagnosticMessage)
        }

        // When single is true, descriptions are placed under path's parent instead of path, so
        // NodeBrowseInfo builds their full paths from there.
        val actualPath = if (single) path.parentPath else path

        // Null results produce an empty list rather than an error.
        results.results
            ?.map { desc ->
                when {
                    // The staged attribute is checked before the object type, so a staged folder
                    // still becomes a StagedNode.
                    desc.attributes.contains(NodeAttribute("staged")) ->
                        StagedNode(
                            session,
                            NodeBrowseInfo.create(actualPath, desc),
                            this@StagingSource,
                            parent
                        )

                    else -> when (desc?.objectType) {

                        TagObjectType.Folder ->
                            ImmutableFolderNode(
                                session,
                                NodeBrowseInfo.create(actualPath, desc),
                                this@StagingSource,
                                parent
                            )

                        // A description with no object type cannot be classified and shows as an
                        // error entry.
                        null -> ErrorNode(parent)

                        else ->
                            ImmutableNode(
                                session,
                                NodeBrowseInfo.create(actualPath, desc),
                                this@StagingSource,
                                parent
                            )
                    }
                }
            }
            ?.sortedWith(AbstractBrowseNode.TAG_COMP)
            ?.toMutableList()
            ?: arrayListOf()
    }

    /**
     * Both config calls delegate directly to the session, so edits land in the staging state.
     */
    override suspend fun getConfig(path: TagPath) = session.getConfig(path)

    override suspend fun updateConfig(path: TagPath, config: BoundPropertySetDiff) =
        session.updateConfig(path, config)
}
