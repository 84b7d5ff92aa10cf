package com.garvozo.ignition.gateway.auth.jwe;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.lang.JoseException;

/**
 * Provides a way to encrypt the results of a wrapped Gson adapter using a JSON Web Encryption (JWE) key.
 * <p>
 * The main goal of this wrapper is to ensure the entire serialized content is encrypted and not just specific
 * properties. This is done by serializing using the wrapped adapter and then using that result as the plaintext
 * of a {@link JsonWebEncryption}.
 * <p>
 * This will also work with parsing the JWE to then parse from the plaintext using the wrapped adapter.
 *
 * @param <T> The data model representing the contents of the JWE after decryption
 */
public interface JsonWebEncryptionGsonAdapterWrapper<T, GsonAdapterT extends GsonAdapter<T>>
	extends GsonAdapterWrapper<T, GsonAdapterT> {

	/**
	 * Must set the key and algorithm constraints before getPlaintextBytes is called in
	 * deserialize.
	 */
	void setupJweForDecrypt(@Nonnull JsonWebEncryption jsonWebEncryption);

	@Override
	@Nonnull
	default T deserialize(
		@Nonnull JsonElement jsonElement,
		@Nonnull Type type,
		@Nonnull JsonDeserializationContext jsonDeserializationContext
	) {
		// Parse as a JWE and decrypt
		JsonWebEncryption jwe =
			jsonDeserializationContext.deserialize(jsonElement, JsonWebEncryption.class);
		// Setup comes after parsing because the compact form replaces the JWE's content, and
		// before decryption, which needs the key.
		setupJweForDecrypt(jwe);
		byte[] plaintextBytes;
		try {
			plaintextBytes = jwe.getPlaintextBytes();
		} catch (JoseException e) {
			throw new JsonParseException("Unable to decrypt plaintext from JWE", e);
		}

		// Plaintext is read as UTF-8, matching the encoding used in serialize.
		String plaintext = new String(plaintextBytes, StandardCharsets.UTF_8);
		JsonElement innerJsonElement = JsonParser.parseString(plaintext);
		// Passes the decrypted JSON to the inner adapter, not the encrypted element.
		return GsonAdapterWrapper.super.deserialize(innerJsonElement, type, jsonDeserializationContext);
	}

	/**
	 * Must set the key and the alg and enc headers before serialization triggers encryption.
	 */
	void setupJweForEncrypt(@Nonnull JsonWebEncryption jsonWebEncryption);

	@Override
	@Nonnull
	default JsonElement serialize(
		@Nonnull T t,
		@Nonnull Type type,
		@Nonnull JsonSerializationContext jsonSerializationContext
	) {
		JsonElement jsonElement = GsonAdapterWrapper.super.serialize(t, type, jsonSerializationContext);
		// The whole inner JSON becomes the plaintext, so no property of T is written unencrypted.
		String plaintext = jsonElement.toString();
		byte[] plaintextBytes = plaintext.getBytes(StandardCharsets.UTF_8);

		JsonWebEncryption jwe = new JsonWebEncryption();
		setupJweForEncrypt(jwe);
		jwe.setPlaintext(plaintextBytes);
		// Serializing the JWE through the context relies on a JsonWebEncryption adapter being
		// registered, such as the flattened one.
		return jsonSerializationContext.serialize(jwe, JsonWebEncryption.class);
	}
}
