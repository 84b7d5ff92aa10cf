package com.garvozo.ignition.designer.tags.frame.tagreporttool.results

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonParser
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory

/**
 * One column of the tag report: the tag [property] it shows, under [alias] when that is not blank,
 * and whether it is [visible]. [width] is the width the user gave the column, or null for the
 * default width.
 */
data class TagReportColumnConfig(
    val property: Property<*>,
    val alias: String,
    val visible: Boolean,
    val width: Int?,
) {
    /**
     * A blank alias, empty or only spaces, falls back to the property name, so the title is never
     * blank.
     */
    val title: String get() = alias.ifBlank { property.name }

    fun toJson(): JsonObject = JsonObject().apply {
        addProperty(PROPERTY, property.name)
        addProperty(ALIAS, alias)
        addProperty(VISIBLE, visible)
        // A null width is left out of the JSON, and fromJson reads a missing width back as null.
        width?.let { addProperty(WIDTH, it) }
    }

    companion object {
        private const val PROPERTY = "property"
        private const val ALIAS = "alias"
        private const val VISIBLE = "visible"
        private const val WIDTH = "width"

        /**
         * Columns keep their list order in the array, and that order is the column order of the
         * report.
         */
        fun toJson(columns: List<TagReportColumnConfig>): JsonArray =
            JsonArray().apply { columns.forEach { add(it.toJson()) } }

        /**
         * The columns of a JSON array written by [toJson]; properties are looked up by name among
         * the known tag properties.
         */
        fun fromJson(json: String): List<TagReportColumnConfig> =
            JsonParser.parseString(json).asJsonArray.map { element ->
                val obj = element.asJsonObject
                // Only the property is required; a missing alias reads as "", a missing visibility
                // as true, and a missing or JSON-null width as null.
                TagReportColumnConfig(
                    TagPropertyDirectory.getInstance().locateNotNull(obj.get(PROPERTY).asString),
                    obj.get(ALIAS)?.asString ?: "",
                    obj.get(VISIBLE)?.asBoolean ?: true,
                    obj.get(WIDTH)?.takeUnless { it.isJsonNull }?.asInt,
                )
            }
    }
}
