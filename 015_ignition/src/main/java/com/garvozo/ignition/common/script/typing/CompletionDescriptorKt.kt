/*
 * Writes a type onto a JSON object under a key as just its name, and reads it back as a type
 * supplier through the caller's deserialization context.
 */
package com.garvozo.ignition.common.script.typing

import com.google.common.reflect.TypeToken
import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonObject

/**
 * A null type writes nothing, so the key stays absent rather than holding null.
 */
internal fun JsonObject.addTypeProperty(name: String, type: TypeDescriptor?) {
  if (type != null) {
    addProperty(name, type.name)
  }
}

/**
 * A missing key is passed to the context as JsonNull, and whatever comes back is wrapped by
 * TypeDescriptor.deferred.
 */
internal fun JsonObject.getTypeProperty(context: JsonDeserializationContext, name: String = "type"): TypeSupplier? {
  val element = context.deserialize<TypeDescriptor>(
    get(name) ?: JsonNull.INSTANCE,
    object : TypeToken<TypeDescriptor>() {}.type,
  )
  return TypeDescriptor.deferred(element)
}
