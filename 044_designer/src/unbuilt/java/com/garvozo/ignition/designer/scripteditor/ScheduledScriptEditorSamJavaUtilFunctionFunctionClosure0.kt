/*
 * Adapts a Kotlin single-argument function to java.util.function.Function by passing values
 * straight through.
 */
package com.garvozo.ignition.designer.scripteditor

import java.util.function.Function

internal class ScheduledScriptEditorSamJavaUtilFunctionFunctionClosure0(private val function: (Any?) -> Any?) :
    Function<Any?, Any?> {

    override fun apply(value: Any?): Any? {
        return function(value)
    }
}
