/*
 * Typed key pairing an attribute name with its value class.
 */
package com.garvozo.ignition.drivers.bacnet

internal data class AttributeKey<T>(val id: String, val type: Class<T>)
