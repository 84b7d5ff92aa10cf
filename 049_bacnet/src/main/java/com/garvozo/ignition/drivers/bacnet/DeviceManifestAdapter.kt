/*
 * Converts DeviceManifest to and from JSON through Gson. The device identifier is stored as its
 * instance number only. The revision is stored as a signed int. Object manifests are handed to
 * whatever adapter the context holds for ObjectManifest.
 */
package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonDeserializer
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import java.lang.reflect.Type

object DeviceManifestAdapter :
    JsonSerializer<DeviceManifest>,
    JsonDeserializer<DeviceManifest> {
    override fun serialize(manifest: DeviceManifest, type: Type, context: JsonSerializationContext): JsonElement {
        return JsonObject().apply {
            addProperty("deviceId", manifest.deviceId.instanceNumber)
            // A revision above Int.MAX_VALUE turns negative: 3000000000u is written as
            // -1294967296. toUInt in deserialize restores the same bits, so the round trip keeps
            // the value.
            addProperty("databaseRevision", manifest.databaseRevision.toInt())
            add("objectManifests", context.serialize(manifest.objectManifests))
        }
    }

    override fun deserialize(element: JsonElement, type: Type, context: JsonDeserializationContext): DeviceManifest {
        return element.asJsonObject.let { jsonObject ->
            val deviceId = ObjectIdentifier(ObjectType.device, jsonObject["deviceId"].asInt)

            val databaseRevision = jsonObject["databaseRevision"].asInt.toUInt()

            // A missing key makes the lookup return null, and the call after it throws.
            val objectManifests = jsonObject["objectManifests"].asJsonArray.map {
                context.deserialize<Any>(it, ObjectManifest::class.java) as ObjectManifest
            }

            DeviceManifest(deviceId, databaseRevision, objectManifests)
        }
    }
}
