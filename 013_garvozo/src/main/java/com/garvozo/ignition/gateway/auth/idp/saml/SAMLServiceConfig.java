/*
 * Holds an immutable pair of a SAML service URI and a SAMLBinding, and maps it to and from JSON.
 * getJsonSchema describes the expected object, with localized titles and descriptions looked up
 * under keys built from the class name. GsonAdapter reads and writes the same two properties. The
 * only constructor checks both values for null, so every instance has both.
 */
package com.garvozo.ignition.gateway.auth.idp.saml;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class SAMLServiceConfig {
	private static final String URI_PROP = "uri";
	private static final String BINDING_PROP = "binding";

	static {
		// Registers this class's resource bundle when the class loads, so the title and
		// description lookups in getJsonSchema can find their text.
		BundleUtil.get().addBundle(SAMLServiceConfig.class);
	}

	@Nonnull
	private final URI uri;
	@Nonnull
	private final SAMLBinding binding;

	private SAMLServiceConfig(
		@Nonnull URI uri,
		@Nonnull SAMLBinding binding
	) {
		this.uri = Objects.requireNonNull(uri, "uri cannot be null");
		this.binding = Objects.requireNonNull(binding, "binding cannot be null");
	}

	/**
	 * Builds a bundle key from the class name, the capitalized property name and the suffix; for
	 * example, property "binding" with sub "Description" becomes
	 * "SAMLServiceConfig.Binding.Description".
	 */
	private static String i18n(String property, String sub) {
		return BundleUtil.i18n(
			String.format("%s.%s.%s", SAMLServiceConfig.class.getSimpleName(), StringUtils.capitalize(property), sub)
		);
	}

	private static String title(String property) {
		return i18n(property, "Title");
	}

	private static String description(String property) {
		return i18n(property, "Description");
	}

	@Nonnull
	public static JsonObject getJsonSchema() {
		// The binding property is limited to the ids of HTTP_REDIRECT and HTTP_POST, so a document
		// that passes the schema can name only those two bindings.
		return SchemaUtil.builder()
			.type(JsonType.OBJECT)
			.property(URI_PROP, subSchema ->
				subSchema.type(JsonType.STRING)
					.title(title(URI_PROP))
					.description(description(URI_PROP))
					.example(new JsonPrimitive("https://test.local:8043/saml/sso"))
			)
			.required()
			.property(BINDING_PROP, subSchema ->
				subSchema.type(JsonType.STRING)
					.title(title(BINDING_PROP))
					.description(description(BINDING_PROP))
					.enumeration(SAMLBinding.HTTP_REDIRECT.getId(), SAMLBinding.HTTP_POST.getId())
			)
			.required()
			.build();
	}

	@Nonnull
	public static SAMLServiceConfig of(
		@Nonnull URI uri,
		@Nonnull SAMLBinding binding
	) {
		return new SAMLServiceConfig(uri, binding);
	}

	@Nonnull
	public URI getUri() {
		return uri;
	}

	@Nonnull
	public SAMLBinding getBinding() {
		return binding;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SAMLServiceConfig that = (SAMLServiceConfig) o;
		// Bindings are compared with ==, so two configs are equal only when they hold the same
		// SAMLBinding instance and URIs that URI.equals accepts.
		return Objects.equals(uri, that.uri) && binding == that.binding;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, binding);
	}

	@Override
	public String toString() {
		return "SAMLServiceConfig{" +
			"uri=" + uri +
			", binding=" + binding +
			'}';
	}

	public static class GsonAdapter implements JsonDeserializer<SAMLServiceConfig>,
											   JsonSerializer<SAMLServiceConfig>
	{

		@Override
		@Nonnull
		public SAMLServiceConfig deserialize(
			@Nonnull JsonElement jsonElement,
			@Nonnull Type type,
			@Nonnull JsonDeserializationContext jsonDeserializationContext
		) {
			// Both properties go through ConfigUtils.readRequiredProperty, and fromId turns the
			// binding string into a SAMLBinding. The result is built through of, so the
			// constructor's null checks apply to both values.
			URI uri = ConfigUtils.readRequiredProperty(jsonElement, URI_PROP, ConfigUtils::getAsUri);
			SAMLBinding binding = ConfigUtils.readRequiredProperty(
				jsonElement,
				BINDING_PROP,
				bindingJsonElement -> SAMLBinding.fromId(bindingJsonElement.getAsString())
			);
			return SAMLServiceConfig.of(uri, binding);
		}

		@Override
		@Nonnull
		public JsonElement serialize(
			@Nonnull SAMLServiceConfig samlServiceConfig,
			@Nonnull Type type,
			@Nonnull JsonSerializationContext jsonSerializationContext
		) {
			// Writes the URI as a string and the binding as its id, under the same property names
			// that deserialize reads.
			String uri = samlServiceConfig.getUri().toString();
			String binding = samlServiceConfig.getBinding().getId();
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty(URI_PROP, uri);
			jsonObject.addProperty(BINDING_PROP, binding);
			return jsonObject;
		}
	}
}
