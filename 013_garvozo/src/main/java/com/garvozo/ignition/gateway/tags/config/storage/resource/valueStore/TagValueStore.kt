/*
 * Contract for keeping the last known value of tags, grouped by tag provider: callers drive store
 * and provider lifecycles, listen for changes on a path, and read, write and delete values.
 * TagValue is what callers hand in, while StoredValue is the persisted shape, built from a
 * TagValue plus an update time.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore

import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.sqltags.model.types.DataType
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import java.util.Date

interface TagValueStore {
    fun startup()
    fun shutdown()

    fun addValueChangeListener(path: TagPath, listener: TagProviderValueCache.ValueChangeListener)
    fun removeValueChangeListener(path: TagPath)

    fun providerCreated(providerName: String, defaultPersistence: TagProviderValuePersistence, synchronize: Boolean)
    fun providerStarted(providerName: String)
    fun providerStopped(providerName: String)
    fun providerDeleted(providerName: String)
    fun providerRenamed(oldProviderName: String?, newProviderName: String?)

    fun getProviderPersistence(provider: String): TagProviderValuePersistence
    fun getValue(path: TagPath): StoredValue?
    fun getValueUnmarked(path: TagPath): StoredValue?
    fun storeValue(value: TagValue)
    fun deleteMissingProviders(validProviders: Set<String>)
    fun deleteValue(path: TagPath, clearValue: Boolean)
    fun getStoredCount(): Int

    data class TagValue(
        val path: TagPath,
        val dataType: DataType,
        val value: QualifiedValue,
    ) {
        /**
         * Returns a copy that keeps dataType and value and swaps only the path.
         */
        fun withPath(path: TagPath): TagValue = copy(path = path)
    }

    data class StoredValue(
        val provider: String,
        val pathPartial: String,
        val dataType: DataType,
        val qv: QualifiedValue,
        val updatedAt: Date,
    ) {
        /**
         * Parsed on first access and cached per instance; as a body property it takes no part in
         * the data class equals, hashCode or copy.
         */
        val tagPath: TagPath by lazy { TagPathParser.parse(provider, pathPartial) }

        companion object {
            /**
             * Provider and partial path are lower-cased, so source Default with partial Folder/Tag
             * is stored as default and folder/tag, and tagPath later parses those lower-cased
             * forms.
             */
            fun fromTagValue(tagValue: TagValue, updatedAt: Date): StoredValue = StoredValue(
                tagValue.path.source.lowercase(),
                tagValue.path.toStringPartial().lowercase(),
                tagValue.dataType,
                tagValue.value,
                updatedAt,
            )
        }
    }
}
