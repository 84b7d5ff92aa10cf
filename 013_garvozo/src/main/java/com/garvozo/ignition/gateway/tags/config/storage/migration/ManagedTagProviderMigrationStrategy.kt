/*
 * Reads every managed tag provider profile record through the migration session, keeps those with
 * a non-blank name whose provider id is not in the bad set, and turns each kept record into a
 * create operation for a core-collection resource. Each resource's config.json holds a "profile"
 * object and a "settings" object built from the record. The operations and the strategy's table
 * names are returned together as one migration result.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.common.JsonUtilities
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.resourcecollection.ChangeOperation
import com.garvozo.ignition.common.resourcecollection.LastModification
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy
import com.garvozo.ignition.gateway.config.migration.MigrationContext
import com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig
import com.garvozo.ignition.gateway.tags.config.storage.ManagedTagProviderSettings
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderProfileRecord

import java.util.UUID

import fenmevik.dataset.SQuery
import fenmevik.dataset.SRecordInstance
import fenmevik.dataset.SRecordMeta

/**
 * Turns each managed tag provider profile of the internal database into a tag provider resource of
 * type MANAGED, keeping its non-use count. The tags of those providers are migrated with the other
 * providers' tags by [TagConfigMigrationStrategy].
 *
 * Profiles whose provider id lost a case-insensitive name clash to another provider are skipped,
 * as their tags are (see [TagConfigMigration.getBadProviderIds]).
 */
class ManagedTagProviderMigrationStrategy : IdbMigrationStrategy {

    override fun getStrategyName(): String = "Managed Tag Provider Migrator"

    override fun getRecordMetas(): List<SRecordMeta<out SRecordInstance>> =
        listOf<SRecordMeta<out SRecordInstance>>(ManagedTagProviderProfileRecord.META)

    override fun migrate(context: MigrationContext): IdbMigrationStrategy.MigrationResult {
        // The session is asserted non-null, so a context without a persistence session throws
        // before any record is read.
        val session = context.persistenceSession!!
        val badProviderIds = TagConfigMigration.getBadProviderIds(session)

        // Blank or null names are dropped because the name becomes the last segment of the
        // resource path built in toResource.
        val operations = session.query(SQuery(ManagedTagProviderProfileRecord.META))
            .filter { !it.name.isNullOrBlank() && it.providerId !in badProviderIds }
            .map { ChangeOperation.newCreateOp(LastModification.update(toResource(it), MIGRATION_ACTOR)) }

        return IdbMigrationStrategy.MigrationResult(operations, getTableNames())
    }

    private fun toResource(record: ManagedTagProviderProfileRecord): Resource {
        // A missing count becomes 0 and a negative one is raised to 0; for example, -5 gives 0 and
        // 12 stays 12.
        val nonUseCount = maxOf(0, record.getInt(ManagedTagProviderProfileRecord.NonUseCount) ?: 0)

        val resourceData = JsonObject()
        resourceData.add("profile", GSON.toJsonTree(TagProviderProfileConfig(TYPE, false, false)))
        resourceData.add("settings", GSON.toJsonTree(ManagedTagProviderSettings(nonUseCount)))

        // A fresh random uuid attribute is set on every call, so migrating the same record twice
        // gives two resources with different uuids.
        return Resource.newBuilder()
            .setResourceCollectionName("core")
            .setResourcePath(TagProviderProfileConfig.TAG_PROVIDER_RESOURCE_TYPE.childPath(record.name))
            .setOverridable(false)
            .putAttribute("uuid", UUID.randomUUID().toString())
            .putData("config.json", GSON.toJson(JsonUtilities.createDeterministicCopy(resourceData)))
            .build()
    }

    companion object {
        private const val TYPE = "MANAGED"
        private const val MIGRATION_ACTOR = "8.3-migration"
        /**
         * Output is pretty-printed, and null fields are written out as JSON nulls rather than left
         * out.
         */
        private val GSON = GsonBuilder().setPrettyPrinting().serializeNulls().create()
    }
}
