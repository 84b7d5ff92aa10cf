/*
 * Adapts a Kotlin one-argument function to a Java Consumer, discarding its return value.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.function.Consumer

internal class FunctionConsumer(private val function: Function1<Any?, Any?>) : Consumer<Any?> {
    override fun accept(value: Any?) {
        function(value)
    }
}
