package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.common.StringPath
import com.garvozo.ignition.common.config.BoundPropertySet
import com.garvozo.ignition.common.tags.NodeId
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition
import com.garvozo.ignition.gateway.tags.managed.ManagedTagProviderProfileRecord
import java.util.SortedMap
import fenmevik.dataset.SQuery

/**
 * Utility methods for logic that needs to be applied when migrating tag configuration.
 */
object TagConfigMigration {
    const val LOGGER_NAME = "tags.migration"

    /**
     * Calculates the tag provider migration results returning a map where the key is the
     * provider name and the value is the list of provider names that were duplicates.
     *
     * Provider names are compared case insensitively, where the first provider in provider ID
     * order is kept and all other providers are considered duplicates.
     */
    @JvmStatic
    fun getBadProviderNameMap(session: PersistenceSession): Map<String, List<String>> {
        // Each public accessor recomputes from the database, so calling two of them in a row costs
        // two pairs of queries and could disagree if records change in between.
        val result = calculateProviderMigrationResults(session)
        return result.badProviderNameMap
    }

    /**
     * Returns a set of provider IDs that are considered bad/duplicate according to the provider migration results.
     */
    @JvmStatic
    fun getBadProviderIds(session: PersistenceSession): Set<Long> {
        val result = calculateProviderMigrationResults(session)
        return result.badProviderIds
    }

    /**
     * Returns a cleaned map of provider IDs to names where case insensitive duplicates have been removed.
     * Only the first of each name (in provider ID order) is kept as the others are considered duplicates.
     */
    @JvmStatic
    fun getProviderIdToNameMap(session: PersistenceSession): Map<Long, String> {
        val result = calculateProviderMigrationResults(session)
        return result.cleanedProviderIdToNameMap
    }

    /**
     * Takes care of de-duping provider names while keeping track of duplicates.
     */
    private fun calculateProviderMigrationResults(session: PersistenceSession): ProviderMigrationResult {
        val providerIdToNameMap = providerIdToName(session)

        val seenNames = mutableMapOf<String, String>()   // lowercase name -> first casing seen
        val nameToDuplicateMap = mutableMapOf<String, MutableList<String>>() // first name -> duplicates
        val idsToRemove = mutableListOf<Long>()

        // Iteration is in ascending provider ID, so the lowest ID of each case-insensitive name is
        // kept. For example, {1="Default", 4="default", 7="DEFAULT"} keeps 1 and maps "Default" to
        // ["default", "DEFAULT"].
        for ((id, name) in providerIdToNameMap) {
            val lowerName = name.lowercase()
            if (lowerName in seenNames) {
                // The duplicate is filed under the first casing seen, not the lowercase key, so
                // callers get real provider names back.
                val originalName = seenNames[lowerName]!!
                nameToDuplicateMap.computeIfAbsent(originalName) { mutableListOf() }.add(name)
                idsToRemove.add(id)
            } else {
                seenNames[lowerName] = name
            }
        }

        // Remove the duplicates from our map of provider ID -> name
        idsToRemove.forEach { providerIdToNameMap.remove(it) }

        return ProviderMigrationResult(
            cleanedProviderIdToNameMap = providerIdToNameMap,
            badProviderNameMap = nameToDuplicateMap,
            badProviderIds = idsToRemove.toSortedSet()
        )
    }

    /**
     * Returns a map of provider IDs to names for all providers.
     */
    private fun providerIdToName(session: PersistenceSession): SortedMap<Long, String> {
        val tpMap = session.query(SQuery(TagProviderSettingsRecord.META))
            .associate { it.id to it.name }

        val mtpMap = session.query(SQuery(ManagedTagProviderProfileRecord.META))
            .associate { it.providerId to it.name }

        // When a managed provider's providerId equals a settings record's id, the managed
        // provider's name wins because the right-hand map overrides on key collision; sorting by
        // ID fixes which duplicate is kept as first.
        return (tpMap + mtpMap).toSortedMap() // We're dealing with dupes via the cleaned up name list in the end.
    }

    /**
     * Moves the Value property onto DefaultValue, keeping a binding as a binding and a plain value
     * as a plain value, then drops Value.
     */
    fun injectDefaultValue(config: BoundPropertySet) {
        if (config.isBound(WellKnownTagProps.Value)) config.setBoundValue(WellKnownTagProps.DefaultValue, config.getBoundValue(WellKnownTagProps.Value))
        else config[WellKnownTagProps.DefaultValue] = config[WellKnownTagProps.Value]
        // Value is removed last because both branches above still read it.
        config.remove(WellKnownTagProps.Value)
    }

    /**
     * badProviderIds holds exactly the IDs missing from cleanedProviderIdToNameMap, and every name
     * in badProviderNameMap's lists belongs to one of those IDs.
     */
    data class ProviderMigrationResult(
        val cleanedProviderIdToNameMap: Map<Long, String>,
        val badProviderNameMap: Map<String, List<String>>,
        val badProviderIds: Set<Long>
    )

    sealed class Error {
        data class OverrideMissingParentConfig(
            val id: NodeId,
            val parentId: NodeId,
            val parentPath: StringPath,
        ) : Error()

        data class MissingDefinition(
            val id: NodeId,
            val parentId: NodeId,
            val parentPath: StringPath,
            val affectedDefinitions: List<TagConfigDefinition>,
        ) : Error()

        data class MissingFolder(
            val definition: TagConfigDefinition,
        ) : Error()

        data class MissingUdtType(
            val typeId: String,
            val referencePath: String,
            val id: NodeId,
        ) : Error()

        data class BadDefinition(
            val definition: TagConfigDefinition,
            val reason: String,
        ) : Error()

        data class BadProperty(
            val path: StringPath,
            val property: String,
            val value: String,
            val nodeId: NodeId,
            val reason: String,
        ) : Error()

        data class UnableToLoadDefinition(
            val id: String,
            val cause: String,
        ) : Error()

        data class DuplicateTagProviderName(
            val name: List<String>,
        ) : Error()

        /**
         * chosen is nullable, so a duplicate can be reported without any definition having been
         * selected.
         */
        data class Duplicate(
            val path: StringPath,
            val chosen: TagConfigDefinition?,
            val definitions: List<TagConfigDefinition>,
        ) : Error()

        data class TrimmedName(
            val path: String,
            val originalName: String,
            val trimmedName: String,
        ) : Error()
    }

    interface ErrorHandler {
        fun onError(error: Error)

        fun complete()

        companion object {
            // Handler that ignores every error, for callers that do not need to report migration
            // problems.
            val NO_OP = object: ErrorHandler {
                override fun onError(error: Error) {}
                override fun complete() {}
            }
        }
    }
}
