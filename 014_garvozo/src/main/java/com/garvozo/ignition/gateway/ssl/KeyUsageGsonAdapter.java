/*
 * Writes a KeyUsage extension as a JSON object with one boolean per usage bit. There are nine
 * properties, each named after its KeyUsage constant.
 */
package com.garvozo.ignition.gateway.ssl;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.bouncycastle.asn1.x509.KeyUsage;

class KeyUsageGsonAdapter implements JsonSerializer<KeyUsage> {
    @Override
    public JsonElement serialize( KeyUsage keyUsage, Type type, JsonSerializationContext jsonSerializationContext ) {
        JsonObject jsonObject = new JsonObject();
        // Each call passes a single flag, so each property reflects only its own bit, whatever
        // other bits are set.
        jsonObject.addProperty( "digitalSignature", keyUsage.hasUsages( KeyUsage.digitalSignature ) );
        jsonObject.addProperty( "nonRepudiation", keyUsage.hasUsages( KeyUsage.nonRepudiation ) );
        jsonObject.addProperty( "keyEncipherment", keyUsage.hasUsages( KeyUsage.keyEncipherment ) );
        jsonObject.addProperty( "dataEncipherment", keyUsage.hasUsages( KeyUsage.dataEncipherment ) );
        jsonObject.addProperty( "keyAgreement", keyUsage.hasUsages( KeyUsage.keyAgreement ) );
        jsonObject.addProperty( "keyCertSign", keyUsage.hasUsages( KeyUsage.keyCertSign ) );
        jsonObject.addProperty( "cRLSign", keyUsage.hasUsages( KeyUsage.cRLSign ) );
        jsonObject.addProperty( "encipherOnly", keyUsage.hasUsages( KeyUsage.encipherOnly ) );
        jsonObject.addProperty( "decipherOnly", keyUsage.hasUsages( KeyUsage.decipherOnly ) );
        return jsonObject;
    }
}
