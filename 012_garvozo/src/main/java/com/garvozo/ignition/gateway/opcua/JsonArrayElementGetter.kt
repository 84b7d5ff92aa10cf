/*
 * Returns element i of the wrapped JsonArray as the string from its toString.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.gson.JsonArray

internal class JsonArrayElementGetter(private val jsonArray: JsonArray): Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return jsonArray[i].toString()
    }
}
