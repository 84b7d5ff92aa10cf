/*
 * Serializes GeneralNames as a JSON array with one element per contained name, in the order
 * getNames returns them.
 */
package com.garvozo.ignition.gateway.ssl;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

class GeneralNamesGsonAdapter implements JsonSerializer<GeneralNames> {

    @Override
    public JsonElement serialize( GeneralNames generalNames, Type type, JsonSerializationContext jsonSerializationContext ) {
        JsonArray jsonArray = new JsonArray();

        for( GeneralName generalName : generalNames.getNames() ) {
            // Delegates each element to the serializer the context holds for GeneralName, so the
            // array items take that serializer's format.
            jsonArray.add( jsonSerializationContext.serialize( generalName, GeneralName.class ) );
        }

        return jsonArray;
    }
}
