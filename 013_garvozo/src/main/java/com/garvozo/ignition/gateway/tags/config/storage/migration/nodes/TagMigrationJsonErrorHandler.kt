/*
 * Gathers the errors that a tag config migration reports through onError into separate buckets by
 * error kind, then writes them all as one JSON report file per provider when complete is called.
 * Three kinds are kept as raw error objects and turned into JSON only in buildOutput; the rest are
 * turned into JSON as they arrive. buildOutput reads the buckets at call time and builds a count
 * summary next to the detail of each bucket. The buckets are never cleared, so every report holds
 * everything reported since construction.
 */
package com.garvozo.ignition.gateway.tags.config.storage.migration.nodes

import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.tags.config.TagGson
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition
import com.garvozo.ignition.gateway.tags.config.UdtConfigDefinition
import com.garvozo.ignition.gateway.tags.config.storage.migration.TagConfigMigration
import java.io.File
import java.nio.file.Files

/**
 * outputFolder is the directory passed to reportFile, and providerName becomes the prefix of the
 * report file's name.
 */
class TagMigrationJsonErrorHandler(
    private val outputFolder: File,
    private val providerName: String
) : TagConfigMigration.ErrorHandler {

    private val gson = TagGson.create()

    /**
     * Missing-folder errors are kept raw because buildOutput groups them by folder before it
     * serializes them.
     */
    private val overrideMissingParentConfigs = ArrayList<TagConfigMigration.Error.OverrideMissingParentConfig>()
    private val unableToLoadDefinitions = ArrayList<TagConfigMigration.Error.UnableToLoadDefinition>()
    private val missingFolders = ArrayList<TagConfigMigration.Error.MissingFolder>()
    private val missingDefinitions = JsonArray()
    /**
     * Keyed by UDT type id, and each key holds an array of missing-reference details, so its size
     * counts distinct type ids rather than errors.
     */
    private val missingUdtTypes = JsonObject()
    private val badDefinitions = JsonArray()
    private val badProperties = JsonArray()
    /**
     * Keyed by the duplicate's path string, so each path gets a single entry.
     */
    private val duplicates = JsonObject()

    private val trimmedNames = JsonArray()

    /**
     * Only the names are kept; the summary reports just whether there are any.
     */
    private val duplicateTagProviderNames = mutableListOf<String>()

    fun buildOutput(): JsonObject {
        // Groups by the definition's folder, so the summary counts folders, not errors. For
        // example, three errors spread over two folders give a count of 2. A null folder becomes
        // the key "null" because Kotlin's toString on a null value returns that text.
        val groupMissingFolders = missingFolders.groupBy { it.definition.folder }
        val missingFolderJson = JsonObject().also {
            groupMissingFolders.forEach { (folder, errors) ->
                it.add(folder.toString(), errors.fold(JsonArray()) { array, e ->
                    array.add(e.definition.toJson())
                    array
                })
            }
        }

        val root = JsonObject()
        val summary = JsonObject()
        summary.addProperty("trimmedNames", trimmedNames.size())
        summary.addProperty("overrideMissingParentConfigs", overrideMissingParentConfigs.size)
        summary.addProperty("missingFolders", groupMissingFolders.size)
        summary.addProperty("missingDefinitions", missingDefinitions.size())
        summary.addProperty("missingUdtTypes", missingUdtTypes.size())
        summary.addProperty("badDefinitions", badDefinitions.size())
        summary.addProperty("badProperties", badProperties.size())
        summary.addProperty("duplicates", duplicates.size())
        summary.addProperty("unableToLoadDefinitions", unableToLoadDefinitions.size)
        // This is a boolean, unlike the other summary entries, which are counts.
        summary.addProperty("duplicateTagProviderName", duplicateTagProviderNames.isNotEmpty())

        root.add("summary", summary)
        root.add("trimmedNames", trimmedNames)
        root.add("overrideMissingParentConfigs", overrideMissingParentConfigs.fold(JsonArray()) { array, error ->
            JsonObject().also {
                it.addProperty("id", error.id.toString())
                it.addProperty("parentId", error.parentId.toString())
                it.addProperty("parentPath", error.parentPath.toString())
                array.add(it)
            }
            array
        })
        root.add("missingFolders", missingFolderJson)
        root.add("missingDefinitions", missingDefinitions)
        root.add("missingUdtTypes", missingUdtTypes)
        root.add("badDefinitions", badDefinitions)
        root.add("badProperties", badProperties)
        root.add("duplicates", duplicates)
        root.add(
            "unableToLoadDefinitions",
            unableToLoadDefinitions.fold(JsonArray()) { array, error ->
                array.add(error.toJson())
                array
            })
        // Joins all colliding names into one sentence, so the names "a" and "b" end the message
        // with "a, b".
        root.add("duplicateTagProviderNames", JsonPrimitive(
            if (duplicateTagProviderNames.isNotEmpty()) {
                "Unable to migrate the following tag providers given their names collide with this provider: ${duplicateTagProviderNames.joinToString(", ")}"
            } else {
                ""
            }
        ))

        return root
    }

    /**
     * Sends each error to its bucket by kind; any kind not listed here falls into the else branch
     * and is dropped from the report.
     */
    override fun onError(error: TagConfigMigration.Error) {
        when (error) {
            is TagConfigMigration.Error.OverrideMissingParentConfig -> overrideMissingParentConfigs += error
            is TagConfigMigration.Error.BadDefinition -> badDefinitions.add(error.toJson())
            is TagConfigMigration.Error.BadProperty -> badProperties.add(error.toJson())
            is TagConfigMigration.Error.MissingUdtType -> addMissingUdt(error)
            is TagConfigMigration.Error.Duplicate -> duplicates.add(error.path.toString(), error.toJson())
            is TagConfigMigration.Error.MissingDefinition -> missingDefinitions.add(error.toJson())
            is TagConfigMigration.Error.MissingFolder -> missingFolders += error
            is TagConfigMigration.Error.UnableToLoadDefinition -> unableToLoadDefinitions += error
            is TagConfigMigration.Error.TrimmedName -> trimmedNames.add(error.toJson())
            is TagConfigMigration.Error.DuplicateTagProviderName -> duplicateTagProviderNames += error.name
            else -> {}
        }
    }

    /**
     * Builds the output only now, so errors reported after this call appear only if complete runs
     * again, which overwrites the same file.
     */
    override fun complete() {
        reportFile(outputFolder, providerName).apply {
            // Creates the report directory and any missing parents first, so writeText does not
            // fail on a new logs folder.
            Files.createDirectories(parentFile.toPath())
            writeText(gson.toJson(buildOutput()))
        }
    }

    /**
     * Appends to the array already stored under this type id, or starts a new one-element array.
     * For example, two errors with the same typeId leave one key that holds two details.
     */
    private fun addMissingUdt(error: TagConfigMigration.Error.MissingUdtType) {
        missingUdtTypes.get(error.typeId)
            ?.apply { asJsonArray.add(error.missingUdtDetail()) }
            ?: run {
                missingUdtTypes.add(error.typeId, JsonArray().apply { add(error.missingUdtDetail()) })
            }
    }

    private fun TagConfigMigration.Error.MissingUdtType.missingUdtDetail(): JsonObject {
        return JsonObject().also {
            it.addProperty("referencePath", referencePath)
            it.addProperty("id", id.toString())
        }
    }

    /**
     * Serializes only the identifiers, not the full definition. The member count is added only
     * when the definition is a UDT.
     */
    private fun TagConfigDefinition.toJson(): JsonElement {
        return JsonObject().also {
            it.addProperty("id", id.toString())
            it.addProperty("folderId", folder?.toString())
            if (this is UdtConfigDefinition) {
                it.addProperty("memberCount", members.size)
            }
        }
    }

    private fun TagConfigMigration.Error.BadDefinition.toJson(): JsonElement {
        return JsonObject().also {
            it.add("definition", definition.toJson())
            it.addProperty("reason", reason)
        }
    }

    private fun TagConfigMigration.Error.BadProperty.toJson(): JsonElement {
        return JsonObject().also {
            it.addProperty("path", path.toString())
            it.addProperty("property", property)
            it.addProperty("value", value)
            it.addProperty("nodeId", nodeId.toString())
            it.addProperty("reason", reason)
        }
    }

    private fun TagConfigMigration.Error.MissingDefinition.toJson(): JsonElement {
        return JsonObject().also {
            it.addProperty("id", id.toString())
            it.addProperty("parentId", parentId.toString())
            it.addProperty("parentPath", parentPath.toString())
            // Lists each affected definition in the same compact form that
            // TagConfigDefinition.toJson uses.
            it.add("affectedDefinitions", affectedDefinitions.fold(JsonArray()) { array, def ->
                array.add(def.toJson())
                array
            })
        }
    }

    private fun TagConfigMigration.Error.Duplicate.toJson(): JsonElement {
        return JsonObject().also {
            // If no definition was chosen, the safe call yields null, and toString turns that into
            // the text "null".
            it.addProperty("selected", chosen?.id.toString())
            it.add("definitions", definitions.fold(JsonArray()) { array, def ->
                array.add(def.toJson())
                array
            })
        }
    }

    private fun TagConfigMigration.Error.UnableToLoadDefinition.toJson(): JsonElement {
        return JsonObject().also {
            it.addProperty("id", id)
            it.addProperty("cause", cause)
        }
    }

    private fun TagConfigMigration.Error.TrimmedName.toJson(): JsonElement {
        return JsonObject().also {
            it.addProperty("path", path)
            it.addProperty("originalName", originalName)
            it.addProperty("trimmedName", trimmedName)
        }
    }

    companion object {

        private const val OUTPUT_FILE_SUFFIX = "migration.json"
        private const val REPORT_SUBDIRECTORY = "tag-migration"

        @JvmStatic
        fun reportDirectory(logsDir: File): File = File(logsDir, REPORT_SUBDIRECTORY)

        /**
         * Builds the file name from the provider name, so the provider "default" gets
         * "default-migration.json" inside reportDirectory.
         */
        internal fun reportFile(reportDirectory: File, providerName: String): File = File(reportDirectory, "$providerName-$OUTPUT_FILE_SUFFIX")

    }

}
