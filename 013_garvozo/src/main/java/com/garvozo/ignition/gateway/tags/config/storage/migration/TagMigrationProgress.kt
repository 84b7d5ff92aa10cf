/*
 * Logs the progress of a tag configuration migration through a `MigrationLog`, one provider at a
 * time. Calls are expected in this order: `migrationBegin`, then for each provider
 * `providerBegin`, the phase and count hooks, and either `providerComplete` or `providerFailed`,
 * and finally `assemblyComplete`. Per-provider counters live in the single `inFlight` object, and
 * totals across providers are kept in this class. `countingOutput` wraps a `TagConfigOutput` so
 * that assembled folders and tags are counted as they pass through.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration

import com.garvozo.ignition.common.FormatUtil
import com.garvozo.ignition.gateway.config.migration.MigrationLog
import com.garvozo.ignition.gateway.tags.config.TagResourceTypes
import com.garvozo.ignition.gateway.tags.config.storage.migration.nodes.TagMigrationJsonErrorHandler

import java.io.File

/**
 * Reports the progress of the tag configuration migration.
 *
 * Every message is written through [MigrationLog].
 */
class TagMigrationProgress(
    private val log: MigrationLog,
    private val reportDirectory: File
) {
    /** The phases a provider passes through. */
    enum class Phase(val label: String) {
        LoadingDefinitions("loading tag definitions"),
        BuildingStandardTags("building standard tags"),
        AssemblingStandardTags("assembling standard tag resources"),
        BuildingUdts("building UDTs"),
        AssemblingUdts("assembling UDT resources")
    }

    /** State for the provider currently being migrated. */
    private class ProviderProgress {
        /**
         * Taken when the object is built, so a provider's elapsed time runs from `providerBegin`.
         */
        val startNanos = System.nanoTime()

        var phase: Phase = Phase.LoadingDefinitions

        var definitionsProcessed = 0L
        var definitionsTotal = 0L

        var udtsBuilt = 0L
        var udtsTotal = 0L

        var tagsAssembled = 0L
        var foldersAssembled = 0L

        /** The current phase's label, followed by its progress when there is any. */
        fun describe(): String {
            // Only loading definitions and building UDTs have a known total; the other phases
            // report assembly counts.
            val progress = when (phase) {
                Phase.LoadingDefinitions -> ratio(definitionsProcessed, definitionsTotal)
                Phase.BuildingUdts -> ratio(udtsBuilt, udtsTotal)
                else -> assembled()
            }
            // For example, phase `BuildingUdts` with 3 of 12 built gives "building UDTs, 3 of 12
            // (25%)".
            return if (progress == null) phase.label else "${phase.label}, $progress"
        }

        private fun assembled(): String? {
            // Returning null here leaves only the phase label until something has been assembled.
            if (tagsAssembled == 0L && foldersAssembled == 0L) return null
            return "${tagsAssembled.formatCount()} tags in ${foldersAssembled.formatCount()} folders assembled"
        }

        /**
         * Integer division truncates: 1500 of 4000 gives "1,500 of 4,000 (37%)". When the total is
         * still zero, only the done count is shown, which avoids dividing by zero.
         */
        private fun ratio(done: Long, total: Long): String? = when {
            total > 0 -> "${done.formatCount()} of ${total.formatCount()} (${done * 100 / total}%)"
            done > 0 -> done.formatCount()
            else -> null
        }
    }

    /**
     * This is the start time for the whole run, taken when the reporter is built;
     * `assemblyComplete` uses it, and so does `providerFailed` when no provider is in flight.
     */
    private val migrationStartNanos = System.nanoTime()
    private var providersMigrated = 0
    private var definitionsMigrated = 0L

    /**
     * `providerBegin` sets this and `providerComplete` or `providerFailed` clears it; while it is
     * null, every hook below does nothing.
     */
    private var inFlight: ProviderProgress? = null

    fun migrationBegin(providerNames: Collection<String>) {
        log.strategyMessage(
            "Tag configuration migration starting: ${providerNames.size} provider(s): " +
                providerNames.joinToString(", ")
        )
    }

    fun providerBegin(providerName: String, providerNumber: Int, providerCount: Int) {
        // This replaces any provider still in flight without adding its counts to the totals.
        inFlight = ProviderProgress()

        log.strategyMessage("[$providerName] migrating tag configuration ($providerNumber of $providerCount)")
    }

    fun providerComplete(providerName: String) {
        // Without a matching `providerBegin` this logs nothing and counts nothing.
        val progress = inFlight ?: return
        inFlight = null

        // Only completed providers add to the totals that `assemblyComplete` reports; failed
        // providers are never counted.
        providersMigrated++
        definitionsMigrated += progress.definitionsProcessed

        log.strategyMessage(
            "[$providerName] assembled ${progress.definitionsProcessed.formatCount()} definitions into " +
                "${progress.tagsAssembled.formatCount()} tags in ${progress.foldersAssembled.formatCount()} folders " +
                "in ${FormatUtil.formatDurationSinceNano(progress.startNanos)}; see ${reportPath(providerName)}"
        )
    }

    fun providerFailed(providerName: String, cause: Throwable) {
        val progress = inFlight
        inFlight = null

        // The message names the phase and the progress reached at the failure, or just "migrating"
        // if no provider was in flight.
        val phase = progress?.describe() ?: "migrating"
        log.strategyError(
            "[$providerName] tag configuration migration failed while $phase " +
                "after ${FormatUtil.formatDurationSinceNano(progress?.startNanos ?: migrationStartNanos)}; " +
                "see ${reportPath(providerName)}",
            cause
        )
    }

    fun reportWriteFailed(providerName: String, cause: Throwable) {
        log.strategyError("Unable to write tag migration report ${reportPath(providerName)}", cause)
    }

    fun duplicateProviders(providerName: String, duplicateNames: List<String>) {
        log.strategyMessage(
            "Unable to migrate tag provider(s) with a duplicate name of [$providerName]: " +
                duplicateNames.joinToString(", ")
        )
    }

    fun assemblyComplete(resourceCount: Int) {
        // The count is formatted with `%,d` in the default locale, so 1234567 becomes "1,234,567"
        // in an English locale.
        val resources = resourceCount.toLong().formatCount()

        log.strategyMessage(
            "Tag configuration assembled: $providersMigrated provider(s), " +
                "${definitionsMigrated.formatCount()} definitions, $resources resources " +
                "in ${FormatUtil.formatDurationSinceNano(migrationStartNanos)}"
        )
        log.strategyMessage(
            "Writing $resources tag resources to disk at $RESOURCE_LOCATION; no further progress is " +
                "reported until this finishes"
        )
    }

    // Hooks called while a single provider is in flight.

    fun enterPhase(phase: Phase) {
        inFlight?.phase = phase
    }

    /**
     * The `?: Unit` gives the function a `Unit` result whether or not a provider is in flight.
     */
    fun definitionsFound(count: Int) = inFlight?.let { it.definitionsTotal = count.toLong() } ?: Unit

    fun definitionProcessed() {
        inFlight?.let { it.definitionsProcessed++ }
    }

    fun udtsFound(count: Int) = inFlight?.let { it.udtsTotal = count.toLong() } ?: Unit

    fun udtBuilt() {
        inFlight?.let { it.udtsBuilt++ }
    }

    /** Wraps [output] so that everything it assembles becomes log-visible progress. */
    fun countingOutput(output: TagConfigOutput): TagConfigOutput = object : TagConfigOutput {
        override fun write(event: TagConfigOutput.Event) {
            // A folder event adds one folder, and each config group adds its number of configs to
            // the tag count.
            inFlight?.let { progress ->
                when (event) {
                    is TagConfigOutput.Event.Folder -> progress.foldersAssembled++
                    is TagConfigOutput.Event.TagConfigGroup -> progress.tagsAssembled += event.configs.size
                    is TagConfigOutput.Event.TypeConfigGroup -> progress.tagsAssembled += event.configs.size
                }
            }

            // Every event is forwarded after counting, even when no provider is in flight.
            output.write(event)
        }
    }

    private fun reportPath(providerName: String) =
        TagMigrationJsonErrorHandler.reportFile(reportDirectory, providerName).path

    companion object {
        private const val CONFIG_DIRECTORY = "data/config/resources"

        /**
         * The brace pattern names both the tag and the type definition type ids under one module
         * directory; it is used only in the log message.
         */
        private val RESOURCE_LOCATION =
            "$CONFIG_DIRECTORY/core/${TagResourceTypes.TAG_DEFINITION.moduleId()}/" +
                "{${TagResourceTypes.TAG_DEFINITION.typeId()}, ${TagResourceTypes.TYPE_DEFINITION.typeId()}}"

        /** Discards everything. */
        val NO_OP = TagMigrationProgress(
            log = object : MigrationLog {
                // The `NO_OP` log drops every message, but counters and phase state are still
                // updated on this shared instance.
                override fun strategyMessage(message: String) = Unit

                override fun strategyError(message: String, e: Throwable?) = Unit
            },
            reportDirectory = File("")
        )
    }
}

/** A count rendered with thousands separators, so large numbers stay readable in the log. */
private fun Long.formatCount(): String = String.format("%,d", this)
