/*
 * Serializes an authority key identifier to JSON as its key bytes in hex, or as JSON null when it
 * carries no key identifier.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.io.BaseEncoding;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;

class AuthorityKeyIdentifierGsonAdapter implements JsonSerializer<AuthorityKeyIdentifier> {
    @Override
    public JsonElement serialize(AuthorityKeyIdentifier authorityKeyIdentifier, Type type,
            JsonSerializationContext jsonSerializationContext) {
        final byte[] keyIdentifier = authorityKeyIdentifier.getKeyIdentifier();

        if (keyIdentifier == null) {
            return JsonNull.INSTANCE;
        }

        // Uppercase hex with a space after every two characters, one pair per byte: bytes 0x0A,
        // 0xFF become "0A FF".
        final String hex = BaseEncoding.base16().withSeparator(" ", 2).encode(keyIdentifier);

        return new JsonPrimitive(hex);
    }
}
