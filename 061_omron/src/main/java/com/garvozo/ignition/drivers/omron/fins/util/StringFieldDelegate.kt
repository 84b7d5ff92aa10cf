/*
 * Property delegate that stores a String in a PersistentRecord through getString and setString
 * with the wrapped StringField. The property is typed String?, so null may be read or written. The
 * field is transient, so Java serialization skips it.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.StringField

import java.io.Serializable

import kotlin.jvm.Transient
import kotlin.reflect.KProperty

class StringFieldDelegate(
    @Transient
    private val field: StringField
) : Serializable {
    operator fun getValue(thisRef: PersistentRecord, prop: KProperty<*>): String? = thisRef.getString(field)
    operator fun setValue(thisRef: PersistentRecord, prop: KProperty<*>, value: String?) = thisRef.setString(field, value)
}
