/*
 * Backs a Boolean property declared with `by` by its owning PersistentRecord, so each read or
 * write goes to the record's getBoolean or setBoolean for one BooleanField.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import java.io.Serializable
import kotlin.reflect.KProperty

@Suppress("EXPERIMENTAL_FEATURE_WARNING")
class BooleanFieldDelegate(@Transient private val field: BooleanField) : Serializable {
    operator fun getValue(thisRef: PersistentRecord, prop: KProperty<*>): Boolean = thisRef.getBoolean(field)

    operator fun setValue(thisRef: PersistentRecord, prop: KProperty<*>, value: Boolean) =
        thisRef.setBoolean(field, value)
}
