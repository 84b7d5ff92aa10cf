/*
 * Turns each stored tag group record into a create operation for a tag group resource. `migrate`
 * first builds a provider id to name map, then queries every `TagGroupRecord` row and passes each
 * one with a provider id to `toResource`. Each resource it returns is wrapped in a create
 * operation. The result holds those operations and the record table's name.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.common.resourcecollection.ChangeOperation
import com.garvozo.ignition.common.resourcecollection.LastModification
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.tags.config.TagGson
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy
import com.garvozo.ignition.gateway.config.migration.MigrationContext
import com.garvozo.ignition.gateway.tags.config.storage.internaljson.TagGroupRecord
import com.garvozo.ignition.gateway.tags.resource.TagGroupResource

import fenmevik.dataset.SQuery
import fenmevik.dataset.SRecordInstance
import fenmevik.dataset.SRecordMeta

class TagGroupMigrationStrategy : IdbMigrationStrategy {
    override fun getStrategyName(): String {
        return "Tag Group Configuration Migrator"
    }

    override fun getRecordMetas(): List<SRecordMeta<out SRecordInstance>> {
        return listOf<SRecordMeta<out SRecordInstance>>(TagGroupRecord.META)
    }

    override fun migrate(context: MigrationContext): IdbMigrationStrategy.MigrationResult {
        // The `!!` throws a NullPointerException when the context has no persistence session, so
        // this strategy needs one.
        val persistence = context.persistenceSession!!

        val idToProviderNameMap = TagConfigMigration.getProviderIdToNameMap(persistence)

        // Add a create operation for every tag group record that has a provider.
        val operations = mutableListOf<ChangeOperation>()
        // Rows without a provider id are filtered out, and rows that `toResource` rejects add
        // nothing, so there can be fewer operations than rows.
        persistence.query(SQuery(TagGroupRecord.META))
            .filter { it.providerId != null }
            .forEach {
                toResource(idToProviderNameMap, it)?.let { res ->
                    operations.add(ChangeOperation.newCreateOp(LastModification.update(res, "8.3-migration")))
                }
            }

        return IdbMigrationStrategy.MigrationResult(operations, listOf(TagGroupRecord.META.tableName))
    }

    private fun toResource(idToProviderNameMap: Map<Long, String>, tagGroupRecord: TagGroupRecord): Resource? {
        // A record whose config cannot be built is skipped rather than failing the whole
        // migration.
        val tagGroupConfig = tagGroupRecord.toConfig(null) ?: return null
        // A provider id that is missing from the map also skips the record, so tag groups are only
        // migrated when their provider name is known.
        val providerName = idToProviderNameMap[tagGroupRecord.getLong(TagGroupRecord.ProviderId)]
            ?: // provider id not found, skip the tag group.
            return null

        return TagGroupResource.toResource(providerName, tagGroupConfig, TagGson.createTagGroup(null))
    }
}
