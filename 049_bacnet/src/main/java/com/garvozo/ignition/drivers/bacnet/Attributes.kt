/*
 * Keeps per-object attributes in one shared synchronized table, so driver code can attach values
 * such as object ids, property ids or COV keys and listeners to objects without changing their
 * classes. Owners are matched by equals and hashCode, and keys are data classes, so two keys with
 * the same id and class are the same key. Reads and removals cast the stored value to the key's
 * type. Writes take a non-null value of that type.
 */
package com.garvozo.ignition.drivers.bacnet

import com.google.common.collect.HashBasedTable
import com.google.common.collect.Table
import com.google.common.collect.Tables
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier

// Attributes attached to arbitrary objects, keyed by owner object and attribute key.
internal val attributeTable: Table<Any, AttributeKey<*>, Any> =
    Tables.synchronizedTable(HashBasedTable.create<Any, AttributeKey<*>, Any>())

internal val KEY_OBJECT_ID = AttributeKey("objectId", ObjectIdentifier::class.java)
internal val KEY_OBJECT_TYPE = AttributeKey("objectType", ObjectType::class.java)
internal val KEY_PROPERTY_ID = AttributeKey("propertyId", PropertyIdentifier::class.java)

internal val KEY_COV_KEY = AttributeKey("covKey", BacnetIpAddressSpace.CovKey::class.java)
internal val KEY_COV_LISTENER = AttributeKey("covListener", BacnetIpAddressSpace.CovListener::class.java)

/**
 * Drops every attribute of the receiver. An owner with no entries leaves the table unchanged.
 */
internal fun Any.clear() {
    attributeTable.row(this)?.clear()
}

/**
 * Returns null when nothing is stored for this owner and key.
 */
internal inline operator fun <reified T> Any.get(key: AttributeKey<T>): T? {
    return attributeTable.get(this, key) as T?
}

internal inline fun <reified T> Any.remove(key: AttributeKey<T>): T? {
    return attributeTable.remove(this, key) as T?
}

internal operator fun <T : Any> Any.set(key: AttributeKey<T>, value: T) {
    attributeTable.put(this, key, value)
}
