/*
 * Builds the child list for a UDT type's "instances" node by querying the tag provider for UDT
 * instances that directly derive from the parent type. The parent's type id comes from its full
 * path. The query runs synchronously inside `runBlocking`, wrapped in `pauseUi`. Each result
 * becomes a child-less `UdtTreeNode` that refers back to this loader. Null query results become a
 * failure that carries the query's diagnostic message.
 */
package com.garvozo.ignition.designer.tags.udthierarchy.node.loader

import com.garvozo.ignition.client.tags.model.ClientTagManager
import com.garvozo.ignition.common.ComparisonOperator
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.InheritanceRelationship
import com.garvozo.ignition.common.tags.query.TagQuery
import com.garvozo.ignition.common.tags.query.TagQueryFilter
import com.garvozo.ignition.designer.ext.pauseUi
import com.garvozo.ignition.designer.tags.udthierarchy.node.getAsTypeId
import com.garvozo.ignition.designer.tags.udthierarchy.node.UdtTreeNode
import kotlinx.coroutines.runBlocking

internal class UdtInstanceNodeLoader(private val tagManager: ClientTagManager) : NodeLoader<NodeBrowseInfo, UdtTreeNode> {

    override suspend fun loadChildren(parent: UdtTreeNode, input: NodeBrowseInfo): Result<List<UdtTreeNode>> =
        loadDefinitions(parent, input)

    /**
     * The work is not suspending, so the `suspend` override only forwards to it.
     */
    private fun loadDefinitions(parent: UdtTreeNode, input: NodeBrowseInfo): Result<List<UdtTreeNode>> {
        val query = createQuery(input.fullPath.getAsTypeId())

        // `runBlocking` holds the calling thread until the query returns, so this method yields
        // its list directly.
        val filter = runBlocking { pauseUi { tagManager.query(input.fullPath.source, TagQueryFilter.newQuery(query)) } }

        // Null `results` falls through to the failure branch. An empty list still succeeds, with
        // no children.
        return filter.results?.map { desc: NodeDescription ->
            val updatedDesc =
                NodeDescription.newBuilder()
                    .copy(desc)
                    .hasChildren(false)
                    .build()

            // The node keeps the original `fullPath` but uses the rewritten description with
            // `hasChildren(false)`, so instances show as leaves.
            UdtTreeNode(
                parent,
                NodeBrowseInfo(desc.fullPath, updatedDesc),
                this,
            )
        }?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException(filter.resultQuality.diagnosticMessage))
    }

    companion object {
        /**
         * Matches only `UdtInstance` objects whose inheritance is a direct subtype of `typeId` and
         * whose `TypeId` property is `Like` `typeId`. UDT definitions and members are excluded,
         * and only `TypeId` is returned for each match.
         */
        fun createQuery(typeId: String): TagQuery {
            return TagQuery.newBuilder()
                .tagObjectType(TagObjectType.UdtInstance)
                .inheritanceHierarchy(typeId, InheritanceRelationship.DirectSubType)
                .andProperty(WellKnownTagProps.TypeId, ComparisonOperator.Like, typeId)
                .returnProperties(WellKnownTagProps.TypeId)
                .options(
                    TagQuery.Options
                        .builder()
                        .includeUdtDefinitions(false)
                        .includeUdtMembers(false)
                        .build(),
                )
                .build()
        }
    }
}
