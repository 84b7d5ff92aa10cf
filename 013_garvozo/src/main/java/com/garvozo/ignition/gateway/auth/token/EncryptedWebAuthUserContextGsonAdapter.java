/*
 * Stores a web auth user context as an encrypted JSON element instead of plain JSON, by wrapping
 * the base user-context adapter. Serializing runs the base adapter first, turns its tree into JSON
 * text and encrypts the UTF-8 bytes with the gateway's system encryption service. Deserializing
 * reverses the steps: it decrypts, parses the text back into a tree and hands that to the base
 * adapter. The encryption service is fetched from the gateway context on each call rather than
 * kept in a field.
 */
package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A custom {@link WebAuthUserContext.GsonAdapter} that encrypts and decrypts {@link WebAuthUserContext} instances during
 * serialization and deserialization respectively, using the {@link GatewayContext#getSystemEncryptionService() system
 * encryption service}. The JSON string of the {@link WebAuthUserContext} instance is what gets encrypted.
 */
public class EncryptedWebAuthUserContextGsonAdapter extends WebAuthUserContext.GsonAdapter {
    /**
     * Only the context is kept, so the encryption service is looked up at the moment each value is
     * read or written.
     */
    private final GatewayContext gatewayContext;

    /**
     * Constructs a new encrypted {@link WebAuthUserContext} Gson adapter.
     *
     * @param gatewayContext the {@link GatewayContext}
     */
    public EncryptedWebAuthUserContextGsonAdapter(GatewayContext gatewayContext) {
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
    }

    @Override
    public WebAuthUserContext deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        SystemEncryptionService systemEncryptionService = gatewayContext.getSystemEncryptionService();
        String wacJson;
        // The Plaintext is closed as soon as its string has been copied out; any failure while
        // decrypting or reading it is rethrown as a JsonParseException, so Gson callers see an
        // ordinary parse failure.
        try (Plaintext plaintext = systemEncryptionService.decryptFromJson(json)) {
            wacJson = plaintext.getAsString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new JsonParseException("Unable to decrypt JsonElement", e);
        }
        // The decrypted text is the JSON that serialize produced, so it must be parsed back into a
        // tree before the base adapter can map it.
        JsonElement webAuthUserContextJsonElement = JsonParser.parseString(wacJson);
        return super.deserialize(webAuthUserContextJsonElement, typeOfT, context);
    }

    @Override
    public JsonElement serialize(WebAuthUserContext src, Type typeOfSrc, JsonSerializationContext context) {
        // The base adapter builds the unencrypted tree, and its string form is what gets
        // encrypted.
        JsonElement webAuthUserContextJsonElement = super.serialize(src, typeOfSrc, context);
        String wacJson = webAuthUserContextJsonElement.toString();
        SystemEncryptionService systemEncryptionService = gatewayContext.getSystemEncryptionService();
        // Failures here are write-side, so they surface as IllegalStateException rather than a
        // parse exception.
        try (Plaintext plaintext = Plaintext.fromString(wacJson, StandardCharsets.UTF_8)) {
            return systemEncryptionService.encryptToJson(plaintext);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt JsonElement", e);
        }
    }
}
