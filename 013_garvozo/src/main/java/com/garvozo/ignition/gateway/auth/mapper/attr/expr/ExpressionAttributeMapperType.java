/*
 * Factory registered under the id "expression" that validates and builds expression attribute
 * mappers from JSON configuration. Both validate and create deserialize the configuration through
 * a Gson instance that uses the config's GsonAdapter. Validate only records a deserialization
 * failure's message. Create also parses the source text against the gateway context and wraps the
 * result with the requested target class, turning any failure into AttributeMapperTypeException.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.expr;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapper;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperContext;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperType;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperTypeException;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * A factory for creating new {@link ExpressionAttributeMapper}s.
 */
public class ExpressionAttributeMapperType implements AttributeMapperType {
  public static final String TYPE_ID = "expression";

  /**
   * Registering the adapter routes every fromJson call for the config type through
   * GsonAdapter.deserialize.
   */
  private final Gson gson = new GsonBuilder()
    .registerTypeAdapter(ExpressionAttributeMapperConfig.class, new ExpressionAttributeMapperConfig.GsonAdapter())
    .create();

  @Override
  public String id() {
    return TYPE_ID;
  }

  @Override
  public JsonObject jsonSchema() {
    return ExpressionAttributeMapperConfig.getJsonSchema();
  }

  @Override
  public void validate(JsonElement config, ValidationErrors.Builder errors) {
    try {
      // The result is discarded because only whether deserialization succeeds matters; the
      // expression text itself is not parsed here, so syntax errors show up only in create.
      gson.fromJson(config, ExpressionAttributeMapperConfig.class);
    } catch (Exception e) {
      errors.addMessage(e.getMessage());
    }
  }

  @Override
  public <T> AttributeMapper<T> create(AttributeMapperContext<T> context) throws AttributeMapperTypeException {
    try {
      GatewayContext gatewayContext = context.gatewayContext();
      JsonElement config = context.config().getConfig();
      ExpressionAttributeMapperConfig exprConfig = gson.fromJson(
        config,
        ExpressionAttributeMapperConfig.class
      );
      String source = exprConfig.source();
      // The source is parsed once, when the mapper is created, and each later map call reuses that
      // parsed expression.
      AttributeMapperExpression expr = AttributeMapperExpression.create(gatewayContext, source);
      Class<T> type = context.type();
      return new ExpressionAttributeMapper<>(expr, type);
    } catch (Exception e) {
      // Catching Exception also covers create's checked parse failure as well as deserialization
      // errors, and the original cause is kept.
      throw new AttributeMapperTypeException("Unable to create new expression attribute mapper", e);
    }
  }
}
