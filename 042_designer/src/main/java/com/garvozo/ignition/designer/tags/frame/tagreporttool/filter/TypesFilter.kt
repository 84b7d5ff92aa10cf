/*
 * Keeps a map from type keys (value-source names plus "udtInstance" and "udtType") to selection
 * flags and turns it into a checkbox combo group and a tag query. toItemGroup gives the combo one
 * item per key. Each item's toggle returns a changed copy and leaves the shown filter as it is.
 * modifyQuery writes the selected keys into a TagQuery.Builder, and applyQuery goes the other way,
 * building a fresh filter from a query's conditions.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool.filter

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.query.TagQuery
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.tags.frame.tagreporttool.CheckBoxComboBox
import javax.swing.Icon

/**
 * A missing key means unselected, because toggle removes a key when it is turned off instead of
 * storing false.
 */
class TypesFilter(val valueSources: List<String>) : LinkedHashMap<String, Boolean>() {

    // True when no type is selected
    val isCleared: Boolean
        get() = !values.any { it }

    /**
     * Key presence counts as selection here, which holds for filters built by toggle and
     * applyQuery since both only ever store true.
     */
    val containsUdtType: Boolean
        get() = containsKey("udtType")

    fun toItemGroup(): CheckBoxComboBox.ItemGroup<TypesFilter> {
        // The two UDT items are added after all value-source items, so they always come last in
        // the group.
        val items: MutableList<CheckBoxComboBox.Item<TypesFilter>> = valueSources.map { TypesFilterItem(it) }.toMutableList()
        items += UdtTypeItem
        items += UdtInstanceItem
        val title = BundleUtil.i18n("TagReportToolDialog.Filter.Types.Title")
        return CheckBoxComboBox.ItemGroup(this, title, items)
    }

    /**
     * With valueSources ["memory","opc"] and entries {opc=true, udtType=true}, this adds value
     * source "opc" and object type UdtType.
     */
    fun modifyQuery(builder: TagQuery.Builder) {
        valueSources
            .filter { getOrDefault(it, false) }
            .forEach(builder::valueSource)
        if (getOrDefault("udtInstance", false))
            builder.tagObjectType(TagObjectType.UdtInstance)
        if (getOrDefault("udtType", false))
            builder.tagObjectType(TagObjectType.UdtType)
    }

    /**
     * Sets only true entries, so the result has no keys for types the query does not allow.
     */
    fun applyQuery(query: TagQuery): TypesFilter {
        return TypesFilter(valueSources).apply {
            val conditionFor = query.getConditionFor(TagQuery.VALUE_SOURCE)
            conditionFor?.allowedValues?.forEach {
                this[it as String] = true
            }

            val condition = query.getConditionFor(TagQuery.TAG_TYPE)
            if (condition?.allowedValues?.contains(TagObjectType.UdtInstance) == true)
                this["udtInstance"] = true
            if (condition?.allowedValues?.contains(TagObjectType.UdtType) == true)
                this["udtType"] = true
        }
    }

    open class TypesFilterItem(private val valueSource: String) : CheckBoxComboBox.Item<TypesFilter> {
        override val title = BundleUtil.i18n("tags.tagtypes.atomic.$valueSource")

        override fun icon(selected: Boolean): Icon? {
            return TagIcons.getIconForType(TagObjectType.AtomicTag, valueSource, selected = selected)
        }

        override fun isEnabled(value: TypesFilter): Boolean {
            return value.getOrDefault(valueSource, false)
        }

        /**
         * Works on a clone, so the filter passed in stays unchanged.
         */
        override fun toggle(value: TypesFilter): TypesFilter {
            return clone(value).apply {
                val enable = !getOrDefault(valueSource, false)
                if (enable)
                    this[valueSource] = true
                else
                    this.remove(valueSource)
            }
        }
    }

    fun createEmpty(): TypesFilter {
        return TypesFilter(valueSources)
    }

    companion object {
        private val UdtInstanceItem = object : TypesFilterItem("udtInstance") {
            // A fixed title, unlike the bundle lookup the base class uses.
            override val title = "UDT Instance"
            override fun icon(selected: Boolean): Icon? {
                return TagIcons.getIconForType(TagObjectType.UdtInstance, selected = selected)
            }
        }

        private val UdtTypeItem = object : TypesFilterItem("udtType") {
            override val title = "UDT Type"
            override fun icon(selected: Boolean): Icon? {
                return TagIcons.getIconForType(TagObjectType.UdtType, selected = selected)
            }
        }

        fun getUdtInstanceItem(): TypesFilterItem {
            return UdtInstanceItem
        }

        fun getUdtTypeItem(): TypesFilterItem {
            return UdtTypeItem
        }

        /**
         * Copies the entries into a new map that shares the same valueSources list.
         */
        fun clone(clone: TypesFilter): TypesFilter {
            return TypesFilter(clone.valueSources).apply {
                putAll(clone)
            }
        }
    }
}
