/*
 * Serializes a CertificatePolicies extension as a JSON array with one element per
 * PolicyInformation entry, keeping their order, and leaves each entry's shape to the serializer
 * the context holds for PolicyInformation.
 */
package com.garvozo.ignition.gateway.ssl;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;

class CertificatePoliciesGsonAdapter implements JsonSerializer<CertificatePolicies> {
    @Override
    public JsonElement serialize(CertificatePolicies certificatePolicies, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonArray jsonArray = new JsonArray();

        for (PolicyInformation policyInformation : certificatePolicies.getPolicyInformation()) {
            // An extension with no policy entries gives an empty array.
            jsonArray.add(jsonSerializationContext.serialize(policyInformation, PolicyInformation.class));
        }

        return jsonArray;
    }
}
