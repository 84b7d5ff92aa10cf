/*
 * Serializes an AuthorityInformationAccess extension as a JSON array with one element per access
 * description, in the order getAccessDescriptions returns them, and leaves each element's shape to
 * whatever the context maps the AccessDescription type to.
 */
package com.garvozo.ignition.gateway.ssl;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;

class AuthorityInformationAccessGsonAdapter implements JsonSerializer<AuthorityInformationAccess> {
    @Override
    public JsonElement serialize(AuthorityInformationAccess authorityInformationAccess, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonArray jsonArray = new JsonArray();

        for (AccessDescription accessDescription : authorityInformationAccess.getAccessDescriptions()) {
            // Passing AccessDescription.class fixes the lookup type explicitly rather than relying
            // on the runtime class.
            jsonArray.add(jsonSerializationContext.serialize(accessDescription, AccessDescription.class));
        }

        return jsonArray;
    }
}
