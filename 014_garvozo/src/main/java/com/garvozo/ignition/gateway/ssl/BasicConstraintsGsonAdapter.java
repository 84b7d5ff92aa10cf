/*
 * Writes a BasicConstraints extension as a JSON object with a boolean ca flag and the pathLength
 * limit.
 */
package com.garvozo.ignition.gateway.ssl;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.bouncycastle.asn1.x509.BasicConstraints;

class BasicConstraintsGsonAdapter implements JsonSerializer<BasicConstraints> {
    @Override
    public JsonElement serialize(BasicConstraints basicConstraints, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("ca", basicConstraints.isCA());
        // getPathLenConstraint gives a BigInteger, or null when the extension carries no path
        // length, so pathLength may be written without a numeric value.
        jsonObject.addProperty("pathLength", basicConstraints.getPathLenConstraint());

        return jsonObject;
    }
}
