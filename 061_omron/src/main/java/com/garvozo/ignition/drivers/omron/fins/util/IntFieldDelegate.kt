/*
 * Property delegate that stores an Int in a PersistentRecord: reads call getInt and writes call
 * setInt with the wrapped IntField. The field is transient, so Java serialization skips it.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.gateway.localdb.persistence.IntField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord

import java.io.Serializable

import kotlin.jvm.Transient
import kotlin.reflect.KProperty

class IntFieldDelegate(
    @Transient
    private val field: IntField
) : Serializable {
    operator fun getValue(thisRef: PersistentRecord, prop: KProperty<*>): Int = thisRef.getInt(field)
    operator fun setValue(thisRef: PersistentRecord, prop: KProperty<*>, value: Int) = thisRef.setInt(field, value)
}
