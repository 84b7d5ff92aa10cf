/*
 * Casts the wrapped value to DocumentArray and returns element i, throwing when that element is
 * null.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.document.DocumentArray

internal class DocumentArrayElementGetter(private val value: Any): Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return (this.value as DocumentArray)[i]!!
    }
}
