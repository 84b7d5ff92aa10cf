/*
 * Serializes a CRL distribution points extension as a JSON array, one element per
 * DistributionPoint in the order returned, and leaves each element's shape to the serializer the
 * context holds for DistributionPoint.
 */
package com.garvozo.ignition.gateway.ssl;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;

class CRLDistPointGsonAdapter implements JsonSerializer<CRLDistPoint> {
    @Override
    public JsonElement serialize(CRLDistPoint crlDistPoint, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonArray jsonArray = new JsonArray();

        for (DistributionPoint distPoint : crlDistPoint.getDistributionPoints()) {
            // The explicit DistributionPoint.class makes the context look up that type rather than
            // the object's runtime class.
            jsonArray.add(jsonSerializationContext.serialize(distPoint, DistributionPoint.class));
        }

        return jsonArray;
    }
}
