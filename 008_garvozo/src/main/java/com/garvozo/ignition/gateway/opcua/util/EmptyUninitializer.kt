package com.garvozo.ignition.gateway.opcua.util

// Callback that ignores its argument.
internal class EmptyUninitializer : suspend (Any?) -> Unit {
    /**
     * Does nothing and returns at once.
     */
    override suspend fun invoke(it: Any?) {
    }
}
