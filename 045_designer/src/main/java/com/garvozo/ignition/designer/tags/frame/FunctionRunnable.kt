/*
 * Wraps a no-argument Kotlin lambda as a Runnable, discarding its return value.
 */
package com.garvozo.ignition.designer.tags.frame

internal class FunctionRunnable(private val function: () -> Any) : Runnable {
    override fun run() {
        // Any exception from the lambda propagates out of run.
        function()
    }
}
