/*
 * Converts ObjectManifest to and from JSON, storing each BACnet enumeration as its integer code.
 * The object's type, its instance number and its property list each go under a fixed key.
 * Deserialization reads those same keys back and rebuilds the enumerations and the
 * ObjectIdentifier. The written shape is {"objectType": t, "objectId": n, "propertyIds": [p1, p2,
 * ...]}.
 */
package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonDeserializer
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import java.lang.reflect.Type

object ObjectManifestAdapter : JsonSerializer<ObjectManifest>, JsonDeserializer<ObjectManifest> {
    override fun serialize(manifest: ObjectManifest, type: Type, context: JsonSerializationContext): JsonElement {
        val jsonObject = JsonObject()
        // The type is written as its integer code, so deserialize must map it back with
        // ObjectType.forId.
        jsonObject.addProperty("objectType", manifest.objectType.intValue())
        // Only the instance number is stored, because the identifier's type is already recorded
        // under "objectType".
        jsonObject.addProperty("objectId", manifest.objectId.instanceNumber)
        
        val propertiesArray = JsonArray()
        // Property order is kept, so a round trip returns the same list in the same order.
        manifest.propertyIds.forEach { propertyId ->
            propertiesArray.add(propertyId.intValue())
        }
        jsonObject.add("propertyIds", propertiesArray)
        
        return jsonObject
    }

    override fun deserialize(element: JsonElement, type: Type, context: JsonDeserializationContext): ObjectManifest {
        val jsonObject = element.asJsonObject
        
        // The element must be a JSON object that has all three keys; nothing here supplies a
        // default for a missing one.
        val objectType = ObjectType.forId(jsonObject.get("objectType").asInt)
        // The identifier is rebuilt from the decoded objectType and the stored instance number, so
        // both parts come from separate keys.
        val objectId = ObjectIdentifier(objectType, jsonObject.get("objectId").asInt)
        // Each array entry is read as an integer code and mapped back to a PropertyIdentifier; an
        // empty array gives an empty list.
        val propertyIds = jsonObject.get("propertyIds").asJsonArray.map { 
            PropertyIdentifier.forId(it.asInt)
        }
        
        return ObjectManifest(objectType, objectId, propertyIds)
    }
}
