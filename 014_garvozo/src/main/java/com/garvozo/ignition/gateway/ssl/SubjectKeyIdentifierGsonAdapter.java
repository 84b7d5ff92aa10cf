/*
 * Serializes a Bouncy Castle SubjectKeyIdentifier to a JSON string holding its key identifier
 * bytes as hex. It only supports serialization, because it implements JsonSerializer and not
 * JsonDeserializer.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.io.BaseEncoding;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

class SubjectKeyIdentifierGsonAdapter implements
    JsonSerializer<SubjectKeyIdentifier> {
    @Override
    public JsonElement serialize(
        SubjectKeyIdentifier subjectKeyIdentifier,
        Type type,
        JsonSerializationContext jsonSerializationContext
    ) {
        byte[] keyIdentifier = subjectKeyIdentifier.getKeyIdentifier();
        // Encodes in uppercase with a space between bytes. For example, the bytes 0x0A and 0x1B
        // become "0A 1B".
        String hex = BaseEncoding.base16().withSeparator(" ", 2).encode(keyIdentifier);

        return new JsonPrimitive(hex);
    }
}
