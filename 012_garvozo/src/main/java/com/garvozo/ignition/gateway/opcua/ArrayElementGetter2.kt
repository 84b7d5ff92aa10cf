/*
 * Reflectively reads element i of any Java array, primitive arrays included.
 */
package com.garvozo.ignition.gateway.opcua

internal class ArrayElementGetter2(private val value: Any): Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return java.lang.reflect.Array.get(this.value, i)
    }
}
