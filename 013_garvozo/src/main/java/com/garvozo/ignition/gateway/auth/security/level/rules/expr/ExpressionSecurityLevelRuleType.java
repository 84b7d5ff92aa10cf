/*
 * Registers the "expression" rule type. It decodes a rule's JSON config with a Gson instance bound
 * to the config's adapter, parses the source into a `SecurityLevelRuleExpression`, and wraps that
 * in an `ExpressionSecurityLevelRule`. `validate` runs the same decode but reports failures into
 * the error builder instead of throwing. `create` raises `SecurityLevelRuleTypeException` on
 * either a decode failure or a parse failure, keeping the cause.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules.expr;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRule;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleContext;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleType;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleTypeException;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Objects;

public class ExpressionSecurityLevelRuleType implements SecurityLevelRuleType {

    /**
     * Identifier returned by `id()` to name this rule type.
     */
    public static final String TYPE_ID = "expression";

    private final Gson gson;

    public ExpressionSecurityLevelRuleType() {
        // Built once per type instance; registering the adapter routes every `fromJson` for the
        // config class through `ExpressionSecurityLevelRuleConfig.GsonAdapter`.
        gson = new GsonBuilder()
            .registerTypeAdapter(ExpressionSecurityLevelRuleConfig.class, new ExpressionSecurityLevelRuleConfig.GsonAdapter())
            .create();
    }


    @Override
    public String id() {
        return TYPE_ID;
    }


    @Override
    public JsonObject jsonSchema() {
        return ExpressionSecurityLevelRuleConfig.getJsonSchema();
    }


    @Override
    public void validate(JsonElement config, ValidationErrors.Builder errors) {
        try {
            // The decoded value is discarded; decoding is run only so that its failures surface as
            // validation errors.
            gson.fromJson(config, ExpressionSecurityLevelRuleConfig.class);
        } catch (Exception e) {
            // An empty field path attaches the message to the config as a whole rather than to one
            // property.
            errors.addFieldMessage("", e.getMessage());
        }
    }


    @Override
    public SecurityLevelRule create(SecurityLevelRuleContext context) throws SecurityLevelRuleTypeException {

        JsonElement config = context.config().getConfig();

        ExpressionSecurityLevelRuleConfig expressionSecurityLevelRuleConfig;

        try {
            // Gson can return null instead of throwing, so the null check turns that case into the
            // same decode exception as a malformed config.
            expressionSecurityLevelRuleConfig = Objects.requireNonNull(gson.fromJson(
                config, ExpressionSecurityLevelRuleConfig.class
            ), "decoded config cannot be null");
        } catch (Exception e) {
            throw new SecurityLevelRuleTypeException("Unable to decode expression security level rule config", e);
        }

        String source = expressionSecurityLevelRuleConfig.source();

        SecurityLevelRuleExpression expression;

        try {
            // Parsing happens here, once per rule, so a bad expression or an unknown "user:"
            // attribute fails at creation rather than at evaluation.
            expression = SecurityLevelRuleExpression.create(context, source);
        } catch (Exception e) {
            throw new SecurityLevelRuleTypeException("Unable to create security level rule from expression", e);
        }

        return new ExpressionSecurityLevelRule(expression);

    }

}
