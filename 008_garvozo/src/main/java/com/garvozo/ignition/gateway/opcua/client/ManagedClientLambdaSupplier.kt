/*
 * Wraps a Kotlin lambda as a Java Supplier, running it on every get().
 */
package com.garvozo.ignition.gateway.opcua.client

import java.util.function.Supplier

internal class ManagedClientLambdaSupplier(private val function: () -> Any?) : Supplier<Any?> {
    override fun get(): Any? = function()
}
