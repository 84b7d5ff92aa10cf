/*
 * Turns an extended key usage extension into a JSON array with one string per purpose, in the
 * order the extension lists them.
 */
package com.garvozo.ignition.gateway.ssl;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Serializes the extended key usage extension as a JSON array of purposes: the usual name for the
 * well-known ones (such as "serverAuth"), the dotted OID otherwise.
 */
class ExtendedKeyUsageGsonAdapter implements JsonSerializer<ExtendedKeyUsage> {

    /**
     * Maps the seven purposes handled here to their short names. Any other purpose misses this map
     * and is written as its dotted OID.
     */
    private static final Map<KeyPurposeId, String> NAMES = Map.of(
        KeyPurposeId.anyExtendedKeyUsage, "anyExtendedKeyUsage",
        KeyPurposeId.id_kp_serverAuth, "serverAuth",
        KeyPurposeId.id_kp_clientAuth, "clientAuth",
        KeyPurposeId.id_kp_codeSigning, "codeSigning",
        KeyPurposeId.id_kp_emailProtection, "emailProtection",
        KeyPurposeId.id_kp_timeStamping, "timeStamping",
        KeyPurposeId.id_kp_OCSPSigning, "OCSPSigning"
    );

    @Override
    public JsonElement serialize(ExtendedKeyUsage extendedKeyUsage, Type type, JsonSerializationContext context) {
        JsonArray jsonArray = new JsonArray();
        for (KeyPurposeId purpose : extendedKeyUsage.getUsages()) {
            // A listed purpose such as id_kp_serverAuth becomes "serverAuth". An unlisted one
            // falls back to purpose.getId(), the dotted OID string.
            jsonArray.add(NAMES.getOrDefault(purpose, purpose.getId()));
        }
        return jsonArray;
    }
}
