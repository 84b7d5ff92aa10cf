/*
 * A pluggable rule kind. Its id keys the registry, its schema describes its config, validate adds
 * errors and does nothing by default, and create builds the rule.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.config.ValidationErrors;

public interface SecurityLevelRuleType {

    String id();

    JsonObject jsonSchema();

    default void validate(JsonElement config, ValidationErrors.Builder errors) {
    }

    SecurityLevelRule create(SecurityLevelRuleContext context) throws SecurityLevelRuleTypeException;
}
