/*
 * A single-method interface that returns a TypeDescriptor from get; as a fun interface, a Kotlin
 * lambda can implement it.
 */
package com.garvozo.ignition.common.script.typing

@FunctionalInterface
fun interface TypeSupplier {
    fun get(): TypeDescriptor
}
