/*
 * Wraps a Kotlin lambda as a Runnable, discarding whatever value it returns.
 */
package com.garvozo.ignition.designer.tags.tree.node

internal class FunctionRunnable(private val function: () -> Any?) : Runnable {
    override fun run() {
        function(   )
    }
}
