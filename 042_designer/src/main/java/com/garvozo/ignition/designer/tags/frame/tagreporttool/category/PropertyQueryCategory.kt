/*
 * Groups tag properties into titled categories for the report's column picker. Each category title
 * is looked up in the i18n bundle by a key built from a short name, and each property is wrapped
 * in an Item that can become a column config.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool.category

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.designer.tags.frame.tagreporttool.results.TagReportColumnConfig

/**
 * A group of tag properties offered as columns of the tag report.
 */
class PropertyQueryCategory(
    val title: String,
    val items: List<Item>,
) {
    /**
     * A tag property that can be shown as a report column.
     */
    data class Item(val property: Property<*>) {
        /**
         * The item's title is the raw property name, not a localized label.
         */
        val title: String get() = property.name

        fun asColumnConfig(alias: String, visible: Boolean, width: Int?): TagReportColumnConfig =
            TagReportColumnConfig(property, alias, visible, width)
    }

    companion object {
        /**
         * The key is built by appending the short name; for example, "Basic" gives
         * "TagReportToolDialog.Columns.Category.Basic". The properties keep their given order as
         * items.
         */
        private fun category(key: String, vararg properties: Property<*>) =
            PropertyQueryCategory(BundleUtil.i18n("TagReportToolDialog.Columns.Category.$key"), properties.map { Item(it) })

        /**
         * Being lazy, the bundle lookups run on the first read rather than when the companion
         * loads. The order of this list is the order in which the columns menu adds its submenus.
         */
        val all: List<PropertyQueryCategory> by lazy {
            listOf(
                category(
                    "Basic",
                    WellKnownTagProps.Path, WellKnownTagProps.Name, WellKnownTagProps.TagType,
                    WellKnownTagProps.ValueSource, WellKnownTagProps.DataType, WellKnownTagProps.TypeId,
                    WellKnownTagProps.Enabled, WellKnownTagProps.TagGroup,
                ),
                category(
                    "Value",
                    WellKnownTagProps.Value, WellKnownTagProps.Quality, WellKnownTagProps.Timestamp,
                    WellKnownTagProps.FormatString, WellKnownTagProps.EngUnit,
                ),
                category(
                    "Meta",
                    WellKnownTagProps.Documentation, WellKnownTagProps.Tooltip,
                ),
                category(
                    "History",
                    WellKnownTagProps.HistoryEnabled, WellKnownTagProps.HistoryProvider,
                ),
                category(
                    "Security",
                    WellKnownTagProps.ReadOnly, WellKnownTagProps.AccessRights,
                ),
            )
        }
    }
}
