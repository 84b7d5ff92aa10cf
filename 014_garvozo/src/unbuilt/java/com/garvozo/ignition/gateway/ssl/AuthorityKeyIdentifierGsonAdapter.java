/*
 * Renders an AuthorityKeyIdentifier as one JSON string holding its key identifier bytes in
 * hexadecimal.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.io.BaseEncoding;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;

class AuthorityKeyIdentifierGsonAdapter implements JsonSerializer<AuthorityKeyIdentifier> {
    @Override
    public JsonElement serialize(AuthorityKeyIdentifier authorityKeyIdentifier, Type type, JsonSerializationContext jsonSerializationContext) {
        byte[] keyIdentifier = authorityKeyIdentifier.getKeyIdentifier();

        // Guava's base16 emits uppercase digits and withSeparator(" ", 2) inserts a space every
        // two characters, so bytes 0x0A, 0xFF become "0A FF".
        String hex = BaseEncoding.base16().withSeparator(" ", 2).encode(keyIdentifier);
        return new JsonPrimitive(hex);
    }
}
