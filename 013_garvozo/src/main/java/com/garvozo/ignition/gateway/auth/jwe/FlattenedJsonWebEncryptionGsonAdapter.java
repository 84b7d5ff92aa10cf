/*
 * Converts a jose4j JsonWebEncryption to and from a JSON object with one string property for each
 * of the five parts of a JWE compact serialization. Both directions pass through the dot-separated
 * compact form. deserialize joins the five properties into it and lets jose4j parse the result,
 * and serialize takes jose4j's compact form and splits it back into properties. jose4j failures
 * are rethrown as unchecked exceptions, and parse errors include the compact text.
 */
package com.garvozo.ignition.gateway.auth.jwe;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwx.CompactSerializer;
import org.jose4j.lang.JoseException;

public class FlattenedJsonWebEncryptionGsonAdapter implements GsonAdapter<JsonWebEncryption> {
	/**
	 * Property names for the five parts, in compact-serialization order: protected header,
	 * encrypted key, initialization vector, ciphertext and authentication tag.
	 */
	private static final String PROTECTED_PROP = "protected";
	private static final String ENCRYPTED_KEY_PROP = "encrypted_key";
	private static final String IV_PROP = "iv";
	private static final String CIPHERTEXT_PROP = "ciphertext";
	private static final String TAG_PROP = "tag";

	@Override
	public JsonWebEncryption deserialize(
		@Nonnull JsonElement jsonElement,
		@Nonnull Type type,
		@Nonnull JsonDeserializationContext jsonDeserializationContext
	) {
		// All five properties are required; each is read as a string and passed on as it is, with
		// no decoding here.
		String encodedHeader = ConfigUtils.readRequiredProperty(jsonElement, PROTECTED_PROP, JsonElement::getAsString);
		String encodedEncryptedKey =
			ConfigUtils.readRequiredProperty(jsonElement, ENCRYPTED_KEY_PROP, JsonElement::getAsString);
		String encodedIv = ConfigUtils.readRequiredProperty(jsonElement, IV_PROP, JsonElement::getAsString);
		String encodedCiphertext =
			ConfigUtils.readRequiredProperty(jsonElement, CIPHERTEXT_PROP, JsonElement::getAsString);
		String encodedTag = ConfigUtils.readRequiredProperty(jsonElement, TAG_PROP, JsonElement::getAsString);

		// Recreate the compact serialization format of the general JWE and then use jose4j's built in utilities to parse
		// it into the general representation
		String compactSerialization = CompactSerializer.serialize(
			encodedHeader,
			encodedEncryptedKey,
			encodedIv,
			encodedCiphertext,
			encodedTag
		);

		// A parse failure is wrapped in JsonParseException, the exception type of the JSON layer,
		// and its message includes the rebuilt compact string.
		JsonWebEncryption jsonWebEncryption = new JsonWebEncryption();
		try {
			jsonWebEncryption.setCompactSerialization(compactSerialization);
			return jsonWebEncryption;
		} catch (JoseException e) {
			throw new JsonParseException(
				String.format("Unable to setup JWE from the compact serialization format '%s'", compactSerialization),
				e
			);
		}
	}

	@Override
	public JsonElement serialize(
		@Nonnull JsonWebEncryption jsonWebEncryption,
		@Nonnull Type type,
		@Nonnull JsonSerializationContext jsonSerializationContext
	) {
		String compactSerialization;
		try {
			// For a JWE set up for encryption, jose4j encrypts when the compact form is requested,
			// so key or algorithm problems surface here as a RuntimeException.
			compactSerialization = jsonWebEncryption.getCompactSerialization();
		} catch (JoseException e) {
			throw new RuntimeException("Unable to get the JWE compact serialization format", e);
		}

		// Parse the compact serialization of the general format and then recreate it using the flattened format
		String[] compactSerializationParts = CompactSerializer.deserialize(compactSerialization);
		// For example, "h.k.i.c.t" splits into five parts and becomes
		// {"protected":"h","encrypted_key":"k","iv":"i","ciphertext":"c","tag":"t"}; any other
		// count is rejected rather than assigned to the wrong properties.
		if (compactSerializationParts.length != 5) {
			throw new RuntimeException(
				String.format(
					"JWE compact serialization format '%s' has %d parts (expected 5)",
					compactSerialization,
					compactSerializationParts.length
				)
			);
		}

		String encodedHeader = compactSerializationParts[0];
		String encodedEncryptedKey = compactSerializationParts[1];
		String encodedIv = compactSerializationParts[2];
		String encodedCiphertext = compactSerializationParts[3];
		String encodedTag = compactSerializationParts[4];

		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty(PROTECTED_PROP, encodedHeader);
		jsonObject.addProperty(ENCRYPTED_KEY_PROP, encodedEncryptedKey);
		jsonObject.addProperty(IV_PROP, encodedIv);
		jsonObject.addProperty(CIPHERTEXT_PROP, encodedCiphertext);
		jsonObject.addProperty(TAG_PROP, encodedTag);
		return jsonObject;
	}
}
