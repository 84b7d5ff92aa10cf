/*
 * Browses one tag path through a staging source's session and turns each returned result into a
 * tree node under the given parent. A result carrying the "staged" attribute becomes a StagedNode,
 * and any other result is chosen by its object type. The job is a suspend function of a coroutine
 * scope, so it must run inside a coroutine. A bad result quality is thrown as an
 * IllegalStateException, and the nodes come back sorted by the shared tag comparator.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.ErrorNode
import com.garvozo.ignition.common.tags.browsing.NodeAttribute
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.tags.tree.node.staging.ImmutableFolderNode
import com.garvozo.ignition.designer.tags.tree.node.staging.ImmutableNode
import com.garvozo.ignition.designer.tags.tree.node.staging.StagedNode
import kotlinx.coroutines.CoroutineScope

internal class StagingSourceBrowseJob(
    private val source: StagingSource,
    private val path: TagPath,
    private val single: Boolean,
    private val parent: BrowseTreeNode
) : suspend (CoroutineScope) -> List<BrowseTreeNode> {

    override suspend fun invoke(scope: CoroutineScope): List<BrowseTreeNode> {
        val result = source.session.browse(path, single)
        // A quality that is not good aborts the whole browse with its diagnostic message, so no
        // partial list is returned.
        result.resultQuality
            ?.takeIf { it.isNotGood }
            ?.let { good ->
                throw IllegalStateException(good.diagnosticMessage)
            }

        // With single set, each node's browse info is built from the parent of path instead of
        // from path itself.
        val usePath = if (single) path.parentPath else path

        return result.results
            ?.map {
                when {
                    // The staged attribute is checked before the object type, so a staged folder
                    // still becomes a StagedNode.
                    NodeAttribute("staged") in it.attributes -> StagedNode(
                        source.session,
                        NodeBrowseInfo.create(usePath, it),
                        source,
                        parent
                    )
                    else -> when (it?.objectType) {
                        // A result with no object type, including a null result, becomes an
                        // ErrorNode rather than failing the browse.
                        null -> ErrorNode(parent)
                        TagObjectType.Folder -> ImmutableFolderNode(
                            source.session,
                            NodeBrowseInfo.create(usePath, it),
                            source,
                            parent
                        )
                        else -> ImmutableNode(
                            source.session,
                            NodeBrowseInfo.create(usePath, it),
                            source,
                            parent
                        )
                    }
                }
            }
            ?.sortedWith(AbstractBrowseNode.TAG_COMP)
            ?.toMutableList()
            ?: mutableListOf()
    }
}
