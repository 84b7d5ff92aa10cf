/*
 * Casts the value to List and returns element i, rejecting null elements.
 */
package com.garvozo.ignition.gateway.opcua

internal class ListElementGetter(private val value: Any): Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return (this.value as List<*>)[i]!!
    }
}
