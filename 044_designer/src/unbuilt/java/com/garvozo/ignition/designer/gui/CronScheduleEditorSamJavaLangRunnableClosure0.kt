/*
 * Adapts a no-argument Kotlin function to Runnable and discards its result.
 */
package com.garvozo.ignition.designer.gui

internal class CronScheduleEditorSamJavaLangRunnableClosure0(private val function: () -> Any) : Runnable {
    override fun run() {
        function()
    }
}
