package com.garvozo.ignition.gateway.ssl;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;

/**
 * Serializes one CRL distribution point as an object: "name" (the full name, serialized through the
 * context's GeneralNames adapter, or the name relative to the CRL issuer as text), "reasons" and
 * "crlIssuer", each present only when the point has it.
 */
class DistributionPointGsonAdapter implements JsonSerializer<DistributionPoint> {

    @Override
    public JsonElement serialize(DistributionPoint distributionPoint, Type type, JsonSerializationContext context) {
        // Parts that are absent produce no key at all rather than a JSON null; a point that has
        // none of them becomes {}.
        JsonObject jsonObject = new JsonObject();

        DistributionPointName name = distributionPoint.getDistributionPoint();
        if (name != null) {
            // A distribution point name is either a full name (GeneralNames) or a name relative to
            // the CRL issuer; any type other than FULL_NAME is read as the relative one.
            if (name.getType() == DistributionPointName.FULL_NAME) {
                jsonObject.add("name", context.serialize(GeneralNames.getInstance(name.getName()), GeneralNames.class));
            } else {
                // The relative name is a single RDN; wrapping it in an X500Name gives its text
                // form, such as "CN=CRL1".
                RDN rdn = RDN.getInstance(name.getName());
                jsonObject.addProperty("name", new X500Name(new RDN[]{rdn}).toString());
            }
        }

        ReasonFlags reasons = distributionPoint.getReasons();
        if (reasons != null) {
            jsonObject.addProperty("reasons", reasons.toString());
        }

        GeneralNames crlIssuer = distributionPoint.getCRLIssuer();
        if (crlIssuer != null) {
            jsonObject.add("crlIssuer", context.serialize(crlIssuer, GeneralNames.class));
        }

        return jsonObject;
    }
}
