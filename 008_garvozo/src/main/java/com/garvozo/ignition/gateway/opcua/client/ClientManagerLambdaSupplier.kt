/*
 * Adapts a Kotlin lambda to a Java Supplier by calling it on each get.
 */
package com.garvozo.ignition.gateway.opcua.client

import java.util.function.Supplier

internal class ClientManagerLambdaSupplier(private val function: () -> Any?) : Supplier<Any?> {
    override fun get(): Any? = function()
}
