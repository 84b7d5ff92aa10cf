/*
 * Reads element i of any Java array reflectively, boxing primitive elements.
 */
package com.garvozo.ignition.gateway.opcua

internal class ArrayElementGetter(private val value: Any): Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return java.lang.reflect.Array.get(this.value, i)
    }
}
