/*
 * Holds a payload string with one or more signatures, each made of a protected portion and a
 * signature string, as read from JSON. The top-level adapter accepts two shapes: a flattened one
 * with "protected" and "signature" beside "payload", or a "signatures" array whose elements go
 * through the context to the Signature adapter. Both adapters only deserialize.
 */
package com.garvozo.ignition.gateway.licensing.activation.certificate;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.gateway.licensing.activation.certificate.gson.CertificateActivationGson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public record CertificateActivationStrategyConfigEncoded(
		String payload,
		List<CertificateActivationStrategyConfigEncoded.Signature> signatures
)
{
	public record Signature(String protectedPortion, String signature)
	{
		public static class GsonAdapter implements JsonDeserializer<Signature>
		{
			private static final String PROTECTED = "protected";
			private static final String SIGNATURE = "signature";

			@Override
			public Signature deserialize(JsonElement json,
										 Type typeOfT,
										 JsonDeserializationContext context)
			{
				var jsonObject = json.getAsJsonObject();
				// Each array element needs both keys; a missing one fails in
				// checkRequiredProperties before any value is read.
				CertificateActivationGson.checkRequiredProperties(jsonObject, PROTECTED, SIGNATURE);
				var protectedPortion = jsonObject.get(PROTECTED).getAsString();
				var signature = jsonObject.get(SIGNATURE).getAsString();
				return new Signature(protectedPortion, signature);
			}
		}
	}

	public static class GsonAdapter implements JsonDeserializer<CertificateActivationStrategyConfigEncoded>
	{
		private static final String PAYLOAD = "payload";
		private static final String PROTECTED = "protected";
		private static final String SIGNATURE = "signature";
		private static final String SIGNATURES = "signatures";

		@Override
		public CertificateActivationStrategyConfigEncoded deserialize(JsonElement json,
																	  Type typeOfT,
																	  JsonDeserializationContext context)
		{
			var jsonObject = json.getAsJsonObject();

			// "payload" is required whichever signature shape is used.
			CertificateActivationGson.checkRequiredProperties(jsonObject, PAYLOAD);

			var payload = jsonObject.get(PAYLOAD).getAsString();

			// Either a single flattened signature or a list of signatures is accepted, not both
			if (jsonObject.has(SIGNATURE) && jsonObject.has(SIGNATURES))
			{
				throw new JsonParseException("Cannot have both 'signature' and 'signatures' properties");
			}

			// Flattened form: the top-level "protected" and "signature" values become a
			// one-element unmodifiable List.of.
			if (jsonObject.has(SIGNATURE))
			{
				// "protected" is required only in the flattened form; in array form each element
				// carries its own.
				if (!jsonObject.has(PROTECTED))
				{
					throw new JsonParseException("Missing 'protected' property");
				}
				var signature = new Signature(jsonObject.get(PROTECTED).getAsString(), jsonObject.get(SIGNATURE).getAsString());
				return new CertificateActivationStrategyConfigEncoded(payload, List.of(signature));
			}
			else if (jsonObject.has(SIGNATURES))
			{
				// An empty "signatures" array is accepted and yields a config with no signatures.
				var signaturesArray = jsonObject.getAsJsonArray(SIGNATURES);
				var signatures = new ArrayList<Signature>(signaturesArray.size());
				for (var signatureElement : signaturesArray)
				{
					// Goes through the context, so the adapter registered for Signature does the
					// parsing and its checks.
					Signature signature = context.deserialize(signatureElement, Signature.class);
					signatures.add(signature);
				}
				return new CertificateActivationStrategyConfigEncoded(payload, signatures);
			}
			else
			{
				// Reached when neither "signature" nor "signatures" is present.
				throw new JsonParseException("Missing 'signature' or 'signatures' property");
			}
		}
	}
}
