/*
 * Turns a nullable Int into an Int, throwing when given null.
 */
package com.garvozo.ignition.gateway.opcua

internal object UnboxDimensionLength : Function1<Int?, Int> {
    override fun invoke(i: Int?): Int {
        return i!!
    }
}
