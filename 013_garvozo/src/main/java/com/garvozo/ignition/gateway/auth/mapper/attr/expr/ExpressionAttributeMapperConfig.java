/*
 * Holds the expression source text for an expression attribute mapper, along with its JSON
 * serialization and JSON schema. The static block registers this class's resource bundle when the
 * class loads, so later i18n lookups can find keys that start with the class's simple name.
 * GsonAdapter reads and writes a single source property, and getJsonSchema describes that property
 * as a string with a localized title and description.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.expr;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration data for an {@link ExpressionAttributeMapper}.
 *
 * @param source The source text of the primary Ignition {@link Expression} to evaluate
 */
public record ExpressionAttributeMapperConfig(String source) {
  static {
    // Runs once at class load, before getJsonSchema can call i18n, so the localized title and
    // description keys can be resolved.
    BundleUtil.get().addBundle(ExpressionAttributeMapperConfig.class);
  }

  /**
   * The same name keys the JSON property in both directions, and its capitalized form "Source"
   * builds the bundle keys.
   */
  private static final String SOURCE_PROP = "source";

  public ExpressionAttributeMapperConfig(String source) {
    // Only null is rejected here; an empty or blank source still passes and fails later, if at
    // all, when the expression is parsed.
    this.source = Objects.requireNonNull(source, "source cannot be null");
  }

  public static class GsonAdapter implements JsonDeserializer<ExpressionAttributeMapperConfig>,
    JsonSerializer<ExpressionAttributeMapperConfig> {
    @Override
    public ExpressionAttributeMapperConfig deserialize(
      JsonElement json,
      Type typeOfT,
      JsonDeserializationContext context) {
      // The property is read through ConfigUtils as a required property and converted with
      // JsonElement.getAsString.
      String source = ConfigUtils.readRequiredProperty(json, SOURCE_PROP, JsonElement::getAsString);
      return new ExpressionAttributeMapperConfig(source);
    }

    @Override
    public JsonElement serialize(
      ExpressionAttributeMapperConfig src,
      Type typeOfSrc,
      JsonSerializationContext context) {
      JsonObject jsonObject = new JsonObject();
      jsonObject.addProperty(SOURCE_PROP, src.source());
      return jsonObject;
    }
  }

  private static String i18n(String sub) {
    // Prefixes the key with the class's simple name, so i18n("Source.Title") looks up
    // "ExpressionAttributeMapperConfig.Source.Title".
    return BundleUtil.i18n(String.format(
      "%s.%s",
      ExpressionAttributeMapperConfig.class.getSimpleName(),
      sub
    ));
  }

  public static JsonObject getJsonSchema() {
    return SchemaUtil.builder()
      .type(JsonType.OBJECT)
      .property(SOURCE_PROP, schema -> schema
        .type(JsonType.STRING)
        .title(i18n(String.format("%s.%s", StringUtils.capitalize(SOURCE_PROP), "Title")))
        .description(i18n(String.format("%s.%s", StringUtils.capitalize(SOURCE_PROP), "Description")))
      ).required()
      .build();
  }
}
