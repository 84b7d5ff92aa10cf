/*
 * Serializes a Bouncy Castle AccessDescription into a JSON object with two properties: the access
 * method as its dotted object identifier string, and the access location, whose conversion is
 * handed back to the serialization context.
 */
package com.garvozo.ignition.gateway.ssl;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.GeneralName;

class AccessDescriptionGsonAdapter implements JsonSerializer<AccessDescription> {
    @Override
    public JsonElement serialize(AccessDescription accessDescription, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();

        ASN1ObjectIdentifier method = accessDescription.getAccessMethod();
        GeneralName location = accessDescription.getAccessLocation();

        jsonObject.addProperty("method", method.getId());
        // The declared type GeneralName.class decides which serializer the context uses for the
        // location, so the shape of this nested value comes from that serializer.
        jsonObject.add("location", jsonSerializationContext.serialize(location, GeneralName.class));

        return jsonObject;
    }
}
