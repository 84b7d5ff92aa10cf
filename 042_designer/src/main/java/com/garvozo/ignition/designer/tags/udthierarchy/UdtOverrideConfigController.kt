package com.garvozo.ignition.designer.tags.udthierarchy

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertySet
import com.garvozo.ignition.common.tags.config.TagConfigurationModel
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.model.TagPath
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableModel

/**
 * The properties that a UDT definition or instance sets itself, overriding what it gets from the
 * definition it inherits from. Alarm properties are listed per alarm, under the alarm's name.
 *
 * @property path the definition or instance the overrides belong to
 * @property overrides one entry per overridden property, in the order of the configuration
 */
class UdtOverrideConfigController(
    val path: TagPath,
    val overrides: List<Override>,
) {
    /**
     * One overridden property: [category] is "Tag" for a property of the tag itself, or the name
     * of the alarm the property belongs to.
     */
    data class Override(val category: String, val property: Property<*>, val value: Any?)

    val isEmpty: Boolean get() = overrides.isEmpty()

    /**
     * Read-only rows of category, property name and value.
     */
    val tableModel: TableModel = object : AbstractTableModel() {
        /**
         * Column titles are looked up once per controller.
         */
        private val columns = arrayOf(
            BundleUtil.i18n("UdtHierarchy.Overrides.Category"),
            BundleUtil.i18n("UdtHierarchy.Overrides.Property"),
            BundleUtil.i18n("UdtHierarchy.Overrides.Value"),
        )

        override fun getRowCount(): Int = overrides.size

        override fun getColumnCount(): Int = columns.size

        override fun getColumnName(column: Int): String = columns[column]

        /**
         * Column 0 is the category, 1 the property name, and any higher index the value, shown as
         * text; a null value is shown as "".
         */
        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
            val override = overrides[rowIndex]
            return when (columnIndex) {
                0 -> override.category
                1 -> override.property.name
                else -> override.value?.toString() ?: ""
            }
        }
    }

    companion object {
        private const val TAG_CATEGORY = "Tag"

        /**
         * Properties that identify a node rather than configure it; every node sets them, so they
         * are never shown as overrides.
         */
        private val identityProperties: Set<Property<*>> = setOf(
            WellKnownTagProps.Name,
            WellKnownTagProps.TagType,
            WellKnownTagProps.TypeId,
        )

        /**
         * Builds the overrides from the local part of [config], the part the node sets itself.
         */
        fun create(path: TagPath, config: TagConfigurationModel): UdtOverrideConfigController {
            // A node that sets nothing itself has no overrides.
            val local: PropertySet = config.localConfiguration ?: return UdtOverrideConfigController(path, emptyList())
            val overrides = mutableListOf<Override>()
            for (pv in local) {
                // Entries without a property are skipped.
                val property = pv.property ?: continue
                if (property in identityProperties) continue
                val value = pv.value
                // An alarm list becomes one row per property of each alarm, under that alarm's
                // name. An Alarms value of any other type is listed as a single Tag row.
                if (property == WellKnownTagProps.Alarms && value is AlarmConfiguration) {
                    value.definitions.forEach { alarm ->
                        for (alarmValue in alarm) {
                            val alarmProperty = UdtAlarmProperty(alarm.name, alarmValue.property as Property<Any?>)
                            overrides += Override(alarm.name, alarmProperty, alarmValue.value)
                        }
                    }
                } else {
                    // Rows keep the order of the local configuration.
                    overrides += Override(TAG_CATEGORY, property, value)
                }
            }
            return UdtOverrideConfigController(path, overrides)
        }
    }
}
