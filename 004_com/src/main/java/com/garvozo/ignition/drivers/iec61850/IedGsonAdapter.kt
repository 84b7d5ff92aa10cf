/*
 * Builds an IedInfo from a JSON object by reading three string members by name and passing them to
 * the constructor in the same order.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonDeserializer
import com.garvozo.ignition.common.gson.JsonElement
import java.lang.reflect.Type

// an adapter to convert JSON into an IedInfo instance
internal class IedGsonAdapter : JsonDeserializer<IedInfo> {
    override fun deserialize(
        jsonElement: JsonElement,
        type: Type,
        jsonDeserializationContext: JsonDeserializationContext
    ): IedInfo {
        // This fails if the element is not a JSON object. A missing key gives null from the
        // lookup, so the asString call on it then fails.
        val iedInfoJson = jsonElement.asJsonObject

        val iedName = iedInfoJson["iedName"].asString
        val accessPoint = iedInfoJson["accessPoint"].asString
        val subNetworkName = iedInfoJson["subNetworkName"].asString

        return IedInfo(iedName, accessPoint, subNetworkName)
    }
}
