/*
 * Reads stored tag configuration records and turns them into tag definitions for migration.
 * Provider identities come from the provider settings table. For each provider, every record is
 * decoded with one shared Gson instance and passed to a UDT member combiner, whose collected
 * output is returned. Decode failures go to the caller's error handler and do not stop the load.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.common.tags.config.TagGson
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition
import com.garvozo.ignition.gateway.tags.config.storage.internaljson.TagConfigurationRecord

import fenmevik.dataset.SQuery

class PersistenceTagDefinitionProvider(
    private val persistence: PersistenceSession,
    private val progress: TagMigrationProgress = TagMigrationProgress.NO_OP,
) : TagDefinitionProvider {
    private val gson = TagGson.create()

    /**
     * Runs the query again on every access; nothing is cached.
     */
    override val providers: List<TagDefinitionProvider.Provider> get() {
        val providerSettings = persistence.query(SQuery(TagProviderSettingsRecord.META))
        return providerSettings.map { TagDefinitionProvider.Provider(it.id, it.name) }
    }

    override fun getTagConfigs(
        providerId: Long,
        errorHandler: TagConfigMigration.ErrorHandler,
    ): List<TagConfigDefinition> {
        val query = SQuery(TagConfigurationRecord.META)
            .eq(TagConfigurationRecord.ProviderId, providerId)

        val configs = persistence.query(query)
        // The phase begins only after the query runs, so definitionsFound can report this
        // provider's full record count at the start.
        progress.enterPhase(TagMigrationProgress.Phase.LoadingDefinitions)
        progress.definitionsFound(configs.size)

        val udtCombiner = TagDefinitionProvider.UDTMemberCombiner(errorHandler)

        for (config in configs) {
            // Counted before decoding, so records that fail still move progress forward.
            progress.definitionProcessed()
            logger.tracex { "Loading tag definition: ${config.getString(TagConfigurationRecord.Name)} [${config.id}]" }

            try {
                val definition = config.toDefinition(gson)
                udtCombiner.processConfig(definition)
            } catch (e: Exception) {
                errorHandler.onError(TagConfigMigration.Error.UnableToLoadDefinition(config.id, e.message ?: "Unknown error"))
            }
        }

        // The result comes from the combiner, so only records that processed successfully appear.
        return udtCombiner.getConfigs()
    }

    companion object {
        private val logger = LoggerEx.newBuilder().build("tags.migration")
    }
}
