/*
 * Expands a UDT type node in the designer hierarchy into its direct UDT subtypes, preceded by one
 * instances node. `loadChildren` accepts only `UdtType` inputs. It queries the provider for
 * direct-subtype definitions, wraps each in a `UdtTreeNode` that reuses this loader for further
 * expansion, and sorts them. A `UdtInstanceTreeNode` backed by a new `UdtInstanceNodeLoader` is
 * prepended, so instance listing is deferred to that loader. The shared `comparator` orders
 * siblings by tag-type rank, then by alphanumeric name.
 */
package com.garvozo.ignition.designer.tags.udthierarchy.node.loader

import com.garvozo.ignition.client.tags.model.ClientTagManager
import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode
import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.InheritanceRelationship
import com.garvozo.ignition.common.tags.query.TagQuery
import com.garvozo.ignition.common.tags.query.TagQueryFilter
import com.garvozo.ignition.designer.tags.udthierarchy.node.UdtInstanceTreeNode
import com.garvozo.ignition.designer.tags.udthierarchy.node.UdtTreeNode
import com.garvozo.ignition.designer.tags.udthierarchy.node.getAsTypeId
import com.jidesoft.comparator.AlphanumComparator

internal class UdtTreeNodeLoader(private val tagManager: ClientTagManager) : NodeLoader<NodeBrowseInfo, UdtTreeNode> {
    override suspend fun loadChildren(
        parent: UdtTreeNode,
        input: NodeBrowseInfo,
    ): Result<List<UdtTreeNode>> =
        when (input.objectType) {
            // Any other object type throws instead of returning a failed `Result`, so callers see
            // an exception.
            TagObjectType.UdtType -> loadDefinitions(parent, input)
            else -> throw IllegalStateException("Not supported.")
        }

    private fun loadDefinitions(
        parent: UdtTreeNode,
        input: NodeBrowseInfo,
    ): Result<List<UdtTreeNode>> {
        val query =
            TagQuery.newBuilder()
                .tagObjectType(TagObjectType.UdtType)
                .inheritanceHierarchy(input.fullPath.getAsTypeId(), InheritanceRelationship.DirectSubType)
                .returnProperties(WellKnownTagProps.TypeId)
                .options(
                    TagQuery.Options
                        .builder()
                        .includeUdtDefinitions(true)
                        .includeUdtMembers(false)
                        .build(),
                )
                .build()

        // Unlike the instance loader, this call is made directly, without `runBlocking` or
        // `pauseUi`.
        val filter = tagManager.query(input.fullPath.source, TagQueryFilter.newQuery(query))

        // If `results` is non-null but empty, the list still holds the instances node, so every
        // expanded type shows at least one child.
        return filter?.results?.let {
            val instanceNode =
                UdtInstanceTreeNode.create(
                    parent,
                    UdtInstanceNodeLoader(tagManager),
                )
            // Only the subtype nodes are sorted. The instances node is added after sorting, so it
            // always stays first.
            it.map { desc: NodeDescription ->
                UdtTreeNode(
                    parent,
                    NodeBrowseInfo(desc.fullPath, desc),
                    this,
                )
            }
                .sortedWith(comparator)
                .let { list -> listOf(instanceNode) + list }
        }?.let { Result.success(it) } ?: Result.failure(IllegalArgumentException("Missing results."))
    }

    companion object {
        /**
         * Applies a total order to sibling nodes: the same reference gives 0, and nulls sort after
         * non-null nodes. A lower `getRank` of `tagType` sorts earlier. Equal ranks fall back to
         * `AlphanumComparator` on names, which puts "Motor2" before "Motor10".
         */
        val comparator: Comparator<InfoNode> =
            object : Comparator<InfoNode> {
                private val comp = AlphanumComparator(false)

                override fun compare(
                    o1: InfoNode?,
                    o2: InfoNode?,
                ): Int {
                    if (o1 === o2) {
                        return 0
                    }
                    // Returning 1 for a null `o1` pushes nulls to the end of the sorted list.
                    if (o1 == null) {
                        return 1
                    }
                    if (o2 == null) {
                        return -1
                    }

                    val rank1 = AbstractBrowseNode.getRank(o1.tagType)
                    val rank2 = AbstractBrowseNode.getRank(o2.tagType)

                    return if (rank1 == rank2) {
                        comp.compare(o1.info.name, o2.info.name)
                    } else {
                        rank1.compareTo(rank2)
                    }
                }
            }
    }
}
