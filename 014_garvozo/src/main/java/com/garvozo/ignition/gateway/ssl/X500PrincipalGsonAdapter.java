/*
 * Turns an X500Principal into a JSON object that holds one array of strings for each fixed
 * attribute key. The principal's DER encoding is parsed again as a Bouncy Castle X500Name. For
 * each entry of the static key-to-OID map, in insertion order, every RDN carrying that OID adds
 * one string to that key's array. A key whose attribute is absent still appears in the output,
 * with an empty array.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Dumps as stable structured data. The output should be deterministically ordered on fields; ordering within multi-valued fields is up to the
 * implementation in the X500Name that we're extracting them from.
 */
@SuppressWarnings({"DuplicatedCode", "PackageVisibleField"})
class X500PrincipalGsonAdapter implements JsonSerializer<X500Principal> {

    // The builder's insertion order fixes the order of keys in every output object, so adding or
    // reordering entries changes the JSON layout.
    private static final ImmutableMap<String, ASN1ObjectIdentifier> MAP = ImmutableMap.<String, ASN1ObjectIdentifier>builder()
            .put("c", BCStyle.C)
            .put("postalCode", BCStyle.POSTAL_CODE)
            .put("st", BCStyle.ST)
            .put("l", BCStyle.L)
            .put("street", BCStyle.STREET)
            .put("o", BCStyle.O)
            .put("ou", BCStyle.OU)
            .put("cn", BCStyle.CN)
            .put("e", BCStyle.E)
            .build();

    private static JsonArray serializeRelativeDistinguishedName(RDN... rdns) {
        JsonArray jsonArray = new JsonArray();
        for (RDN rdn : rdns) {
            // Only the first type-and-value of each RDN is read, so any further values of a
            // multi-valued RDN are not output.
            var first = rdn.getFirst();
            var value = first.getValue();
            // The ASN.1 value is rendered through IETFUtils as distinguished-name string text
            // rather than as raw bytes.
            var str = IETFUtils.valueToString(value);

            jsonArray.add(str);
        }

        return jsonArray;

    }

    @Override
    public JsonElement serialize(X500Principal src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        byte[] encoded = src.getEncoded();
        X500Name x500Name = X500Name.getInstance(encoded);

        for (var entry : MAP.entrySet()) {
            String key = entry.getKey();
            var value = entry.getValue();

            RDN[] rdNs = x500Name.getRDNs(value);

            JsonArray jsonArray = serializeRelativeDistinguishedName(rdNs);

            jsonObject.add(key, jsonArray);
        }

        return jsonObject;
    }
}
