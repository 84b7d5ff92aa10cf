/*
 * Exports tag configurations from one tag provider to a caller-supplied stream as XML or JSON.
 * exportTags checks the export type and takes the provider from the first path. It then fetches
 * configurations through getConfigs, which can drop type paths via filterUdts, and merges them
 * when the parents of the paths differ. Finally it hands them to writeXml or writeJson, and both
 * writers close the stream. Outcomes are returned as Result values, and any Throwable becomes
 * Failure.
 */
package com.garvozo.ignition.gateway.tags

import com.garvozo.ignition.common.JsonUtilities
import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.tags.TagUtilities
import com.garvozo.ignition.common.tags.config.TagConfigurationModel
import com.garvozo.ignition.common.tags.config.TagConfigurationUtilities
import com.garvozo.ignition.common.tags.config.TagGson
import com.garvozo.ignition.common.tags.config.properties.EncodingProps
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.TagProvider
import com.garvozo.ignition.gateway.tags.importexport.XmlExporter
import java.io.OutputStream
import java.io.OutputStreamWriter

class TagExport {

    sealed class Result {
        data object Success: Result()
        data class MissingProvider(val provider: String): Result()
        data class InvalidExportType(val exportType: String): Result()
        data class Failure(val throwable: Throwable): Result()
    }

    fun exportTags(
        tagPaths: List<TagPath>,
        recursive: Boolean,
        exportType: String,
        includeUdts: Boolean,
        getTagProvider: (String) -> TagProvider?,
        outputStream: OutputStream
    ): Result {
        return try {
            // The check ignores case, so "JSON" passes, and it runs before any provider lookup.
            if(exportType.lowercase() !in SUPPORTED_TYPES) {
                return Result.InvalidExportType(exportType)
            }

            var parentPath: TagPath? = null
            var provider: TagProvider? = null
            var lastProvider: String? = null
            // With exactly one path, the JSON output is that tag's own object and is not wrapped
            // in an array.
            val isSingle = tagPaths.size == 1
            var needsMerge = false

            // The provider is taken from the first path; paths with differing parents need merging
            for (it in tagPaths) {
                // Only the first path sets the parent and the provider, and every path is later
                // fetched through that one provider.
                if(parentPath == null) {
                    parentPath = it.parentPath
                    provider = getTagProvider(it.source)
                    lastProvider = it.source
                } else if(it.parentPath != parentPath) {
                    needsMerge = true
                }
            }

            // An empty path list leaves lastProvider null, so the result carries an empty provider
            // name.
            if(null == provider) {
                return Result.MissingProvider(lastProvider ?: "")
            }

            // For example, the paths a/x and b/y have different parents and get merged, while a/x
            // and a/y are exported as fetched.
            var allConfigs = if(needsMerge) {
                TagConfigurationUtilities.mergePaths(
                    getConfigs(provider, tagPaths, recursive, includeUdts)
                )
            } else {
                getConfigs(provider, tagPaths, recursive, includeUdts)
            }

            when(exportType.lowercase()) {
                "xml" -> writeXml(allConfigs, outputStream)
                "json" -> writeJson(allConfigs, isSingle, outputStream)
                else -> return Result.InvalidExportType(exportType)
            }

            Result.Success
        } catch (ex: Throwable) {
            Result.Failure(ex)
        }
    }

    /**
     * Drops top-level type-path configs and removes type-path entries from each remaining config's
     * direct children, mutating those lists in place.
     */
    private fun filterUdts(configs: List<TagConfigurationModel>): List<TagConfigurationModel> {
        return configs
            .filter { !TagConstants.isTypePath(it.path) }
            .onEach { config ->
                config.children.removeAll { TagConstants.isTypePath(it.path) }
            }
    }

    private fun writeXml(configs: List<TagConfigurationModel>, outputStream: OutputStream) {
        XmlExporter().run {
            // Closing the writer also closes the caller's stream.
            outputStream.use { stream ->
                OutputStreamWriter(stream, Charsets.UTF_8).use { writer ->
                    exportTags(writer, configs)
                }
            }
        }
    }

    private fun writeJson(configs: List<TagConfigurationModel>, isSingle: Boolean, outputStream: OutputStream) {
        val rootJson: JsonArray = configs.fold(JsonArray()) { acc, config ->
            acc.also { acc.add(TagUtilities.toJsonObject(config)) }
        }

        // No configs produce {}, a single path writes only the first object, and otherwise the
        // array is stored under the Tags encoding name.
        val json: JsonObject =
            if(rootJson.size() == 0) {
                JsonObject()
            } else if (isSingle) {
                rootJson[0].asJsonObject
            } else JsonObject().also {
                it.add(EncodingProps.Tags.name, rootJson)
            }

        // The stream is closed here as well, so it cannot be reused afterwards.
        outputStream.use { stream ->
            OutputStreamWriter(stream, Charsets.UTF_8).use { writer ->
                TAG_GSON.toJson(JsonUtilities.createDeterministicCopy(json), writer)
            }
        }

    }

    private fun getConfigs(
        provider: TagProvider, tagPaths: List<TagPath>, recursive: Boolean, includeUdts: Boolean
    ): List<TagConfigurationModel> {

        // get() blocks until the provider's future completes.
        val configs = provider.getTagConfigsAsync(tagPaths, recursive, true).get()
        return if(includeUdts) {
            configs
        } else {
            filterUdts(configs)
        }
    }

    companion object {
        private val TAG_GSON: Gson = TagGson.create()
        private val SUPPORTED_TYPES = setOf("json", "xml")
    }
}
