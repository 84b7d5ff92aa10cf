/*
 * Supplies property delegates that keep a value in an AtomicReference, so each read and write of a
 * delegated property is a get or set on that reference. Each delegate owns one reference and
 * ignores thisRef and property, so one delegate instance reused for two properties shares a single
 * value. A compound update such as x += 1 is a get then a set, not one atomic step.
 */
package com.garvozo.ignition.gateway.opcua.util

import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T> atomic(initialValue: T): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        private val reference = AtomicReference<T>(initialValue)

        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            return reference.get()
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            reference.set(value)
        }
    }

/**
 * Typed T?, so null can be stored even when T itself is non-null.
 */
fun <T> atomicNullable(initialValue: T?): ReadWriteProperty<Any?, T?> =
    object : ReadWriteProperty<Any?, T?> {
        private val reference = AtomicReference<T?>(initialValue)

        override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
            return reference.get()
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
            reference.set(value)
        }
    }

/**
 * Class form of atomic, for delegation written as `by AtomicProperty(initial)`.
 */
class AtomicProperty<T>(initialValue: T) : ReadWriteProperty<Any?, T> {
    private val reference = AtomicReference<T>(initialValue)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return reference.get()
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        reference.set(value)
    }
}
