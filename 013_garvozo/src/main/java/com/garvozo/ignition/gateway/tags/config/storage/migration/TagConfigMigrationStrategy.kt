/*
 * Migrates stored tag configurations for every tag provider into resource change operations. For
 * each provider in the id-to-name map, it creates a new error handler and loads definitions
 * through PersistenceTagDefinitionProvider. It then passes them to TagDefinitionConfigGenerator,
 * which writes into the shared TagConfigToResource collector. One TagMigrationProgress instance is
 * shared by the loader, the generator and this loop, and it receives migration begin,
 * per-provider, and assembly calls in that order. The collected resources plus the tag
 * configuration table name form the migration result.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy
import com.garvozo.ignition.gateway.config.migration.MigrationContext
import com.garvozo.ignition.gateway.tags.config.storage.internaljson.TagConfigurationRecord
import com.garvozo.ignition.gateway.tags.config.storage.migration.nodes.TagMigrationJsonErrorHandler

import java.util.function.Function

import fenmevik.dataset.SRecordInstance
import fenmevik.dataset.SRecordMeta

class TagConfigMigrationStrategy(
    private val errorHandlerCreator: Function<String, TagConfigMigration.ErrorHandler>,
) : IdbMigrationStrategy {

    override fun migrate(context: MigrationContext): IdbMigrationStrategy.MigrationResult {
        val session = context.persistenceSession

        // Set up progress tracking
        val reportDirectory = TagMigrationJsonErrorHandler.reportDirectory(context.systemManager.logsDir)
        val progress = TagMigrationProgress(context.log, reportDirectory)
        val defProvider = PersistenceTagDefinitionProvider(session, progress)
        val configGenerator = TagDefinitionConfigGenerator()
        val resourceOutput = TagConfigToResource()

        val providerIdToNameMap = TagConfigMigration.getProviderIdToNameMap(session)
        val badProviderNameMap = TagConfigMigration.getBadProviderNameMap(session)

        // Signal the start of the migration
        progress.migrationBegin(providerIdToNameMap.values)

        // index is zero-based, so the second of three providers is reported as 2 of 3.
        providerIdToNameMap.entries.forEachIndexed { index, (id, providerName) ->
            val errorHandler = errorHandlerCreator.apply(providerName)

            // Start tracking this provider
            progress.providerBegin(providerName, index + 1, providerIdToNameMap.size)

            try {
                defProvider.getTagConfigs(id, errorHandler)
                    .let { configs ->
                        configGenerator.generateOutput(configs, progress.countingOutput(resourceOutput.forProvider(providerName)), errorHandler, progress)
                    }

                // Duplicate provider names are reported as errors without failing the migration
                badProviderNameMap[providerName]?.also { originalProviderName ->
                    errorHandler.onError(TagConfigMigration.Error.DuplicateTagProviderName(originalProviderName))
                    progress.duplicateProviders(providerName, originalProviderName)
                }

                // Complete this provider
                progress.providerComplete(providerName)
            } catch (e: Exception) {
                // Any failure is recorded and then rethrown, which stops the remaining providers
                // and the whole migration.
                progress.providerFailed(providerName, e)
                throw e
            } finally {
                try {
                    // The handler is completed even after a failure. An error raised here is only
                    // passed to progress, so it cannot replace an exception that is already
                    // propagating.
                    errorHandler.complete()
                } catch (reportException: Throwable) {
                    progress.reportWriteFailed(providerName, reportException)
                }
            }
        }

        // Read once after the loop, so it holds the resources from all providers.
        val changeOperations = resourceOutput.resources

        // Signal that assembly is complete
        progress.assemblyComplete(changeOperations.size)

        return IdbMigrationStrategy.MigrationResult(
            changeOperations,
            listOf(TagConfigurationRecord.META.tableName)
        )
    }

    /**
     * Declares the one table this strategy reads.
     */
    override fun getRecordMetas(): List<SRecordMeta<out SRecordInstance>> {
        return mutableListOf(TagConfigurationRecord.META)
    }

    override fun getStrategyName() = "Tag Configuration Migrator"
}
