/*
 * Generic typed key whose getDefault supplies a covariant default value.
 */
package com.garvozo.ignition.drivers.omron.fins.address

interface Attribute<out T> {
    fun getDefault(): T
}
