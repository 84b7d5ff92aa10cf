/*
 * Keeps saved tag report searches as named configuration resources and converts them to and from
 * TagReportSearch values. Constructing the class starts a resource handler, and getAll, save and
 * delete then read and change its resources by name. Each resource stores the query and column
 * settings as parsed JSON, and reads turn them back into JSON strings. The companion also supplies
 * a migration strategy that reads legacy search records, gives each one a unique name, and returns
 * create operations that write a pretty-printed config.json into the "core" collection.
 */
package com.garvozo.ignition.gateway.tags

import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.resourcecollection.ChangeOperation
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.resourcecollection.ResourcePath
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.common.tags.query.TagReportSearch
import com.garvozo.ignition.common.util.NameUtil
import com.garvozo.ignition.gateway.config.ConfigurationManager
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.NamedResourceHandler
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy
import com.garvozo.ignition.gateway.config.migration.MigrationContext
import com.garvozo.ignition.gateway.redundancy.RedundancyManager
import com.garvozo.ignition.gateway.tags.runtime.query.TagQuerySearchRecord

import kotlin.jvm.JvmStatic

import fenmevik.dataset.SQuery
import fenmevik.dataset.SRecordInstance
import fenmevik.dataset.SRecordMeta

class TagReportSearchLogic(configManager: ConfigurationManager, redundancyManager: RedundancyManager) {

    data class TagReportSearchConfig internal constructor(val query: JsonObject, val columnConfig: JsonArray)

    private class Handler internal constructor(
        configManager: ConfigurationManager,
        redundancyManager: RedundancyManager
    ) :
        NamedResourceHandler<TagReportSearchConfig>(configManager, redundancyManager, Meta)

    /**
     * The handler is started during construction, so the public methods work as soon as the object
     * exists.
     */
    private val handler = Handler(configManager, redundancyManager).apply { startup() }

    fun getAll(): List<TagReportSearch> = handler.resources.map { it.toSearch() }

    fun save(search: TagReportSearch) {
        // The strings are parsed before any lookup, so malformed JSON fails here and no resource
        // is modified or created.
        val searchConfig = search.toConfig()
        // An existing resource with this name is modified in place; otherwise a new one is
        // created.
        if (handler.findResource(search.name).isPresent) {
            handler.modify(search.name, searchConfig)
        } else {
            handler.create(search.name, searchConfig)
        }
    }

    fun delete(search: TagReportSearch) {
        handler.delete(search.name)
    }

    companion object {

        /**
         * This pretty-printing instance writes config.json during migration and also rebuilds the
         * strings that getAll returns.
         */
        private val Gson = GsonBuilder().setPrettyPrinting().create()
        private val Type = ResourceType("ignition", "tag-report-search")
        private val Meta = ResourceTypeMeta.newBuilder(TagReportSearchConfig::class.java)
            .resourceType(Type)
            .categoryName("Tag Report Search")
            .build()

        @JvmStatic
        fun createMigrationStrategy(): IdbMigrationStrategy {
            // names already taken by migrated searches, compared case-insensitively
            val names = mutableSetOf<String>()
            // A candidate name is rejected when its lowercase form is already in names. That set
            // belongs to this strategy instance and is kept across migrate calls.
            val validator = NameUtil.NameValidator { name: String -> name.lowercase() in names }

            return object : IdbMigrationStrategy {
                override fun migrate(context: MigrationContext): IdbMigrationStrategy.MigrationResult {
                    val searches =
                        context.persistenceSession.query(SQuery(TagQuerySearchRecord.META))

                    val createOps = searches.map { item ->
                        val record = item as TagQuerySearchRecord
                        val search = TagReportSearch(
                            NameUtil.nextName(record.name, validator).also { names.add(it.lowercase()) },
                            record.query,
                            record.columnConfig
                        )
                        ChangeOperation.newCreateOp(
                            Resource.newBuilder()
                                .setResourcePath(ResourcePath(Type, search.name))
                                .setResourceCollectionName("core")
                                .putData("config.json", Gson.toJson(search.toConfig()))
                                .build()
                        )
                    }
                    // The result pairs the create operations with the legacy table's name.
                    return IdbMigrationStrategy.MigrationResult(createOps, listOf(TagQuerySearchRecord.META.tableName))
                }

                override fun getRecordMetas(): List<SRecordMeta<out SRecordInstance>>? {
                    return listOf(TagQuerySearchRecord.META)
                }

                override fun getStrategyName(): String {
                    return "Saved Tag Reports Migrator"
                }
            }
        }

        /**
         * The query and columns are serialized again with pretty printing, so their whitespace can
         * differ from the strings that were saved.
         */
        private fun DecodedResource<TagReportSearchConfig>.toSearch() =
            TagReportSearch(name(), Gson.toJson(config().query), Gson.toJson(config().columnConfig))

        private fun TagReportSearch.toConfig(): TagReportSearchConfig =
            TagReportSearchConfig(Gson.fromJson(query, JsonObject::class.java), Gson.fromJson(columnConfig, JsonArray::class.java))
    }
}
