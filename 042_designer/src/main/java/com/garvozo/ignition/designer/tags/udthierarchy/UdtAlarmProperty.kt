/*
 * Wraps a property with a category string, passing its type and default through unchanged and, for
 * alarm properties, naming it by display name. Equality and hashing use the category and the
 * wrapped property together.
 */
package com.garvozo.ignition.designer.tags.udthierarchy

import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties
import com.garvozo.ignition.common.config.Property

internal class UdtAlarmProperty<T>(val category: String, val prop: Property<T>) : Property<T> {

    /**
     * Uses the plain name when the property is not an alarm property or has a null display name.
     */
    override fun getName(): String =
        (prop as? CommonAlarmProperties<*>)?.displayName?.toString() ?: prop.name

    override fun getType(): Class<out T> = prop.type

    override fun getDefaultValue(): T? = prop.defaultValue

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UdtAlarmProperty<*>

        if (category != other.category) return false
        if (prop != other.prop) return false

        return true
    }

    override fun hashCode(): Int {
        var result = category.hashCode()
        result = 31 * result + prop.hashCode()
        return result
    }
}
