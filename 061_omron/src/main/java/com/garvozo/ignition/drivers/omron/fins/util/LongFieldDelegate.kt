/*
 * Property delegate that stores a Long in a PersistentRecord: reads call getLong and writes call
 * setLong with the wrapped LongField. The field is transient, so Java serialization skips it.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.gateway.localdb.persistence.LongField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord

import java.io.Serializable

import kotlin.jvm.Transient
import kotlin.reflect.KProperty

class LongFieldDelegate(
    @Transient
    private val field: LongField
) : Serializable {
    operator fun getValue(thisRef: PersistentRecord, prop: KProperty<*>): Long = thisRef.getLong(field)
    operator fun setValue(thisRef: PersistentRecord, prop: KProperty<*>, value: Long) = thisRef.setLong(field, value)
}
