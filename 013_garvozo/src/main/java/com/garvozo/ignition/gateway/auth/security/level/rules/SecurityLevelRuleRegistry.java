/*
 * Maps rule type ids to their types, built once from a varargs list, and answers lookups by id for
 * the factory. It also combines every registered type's config schema into one oneOf schema, which
 * a node's rule property uses.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SecurityLevelRuleRegistry {

    private final Map<String, SecurityLevelRuleType> securityLevelRuleTypes;

    public SecurityLevelRuleRegistry(SecurityLevelRuleType... securityLevelRuleTypes) {
        // Null entries are dropped. Duplicate ids make toUnmodifiableMap throw
        // IllegalStateException, so ids must be unique, and the map cannot change after
        // construction.
        this.securityLevelRuleTypes = Arrays.stream(Objects.requireNonNull(securityLevelRuleTypes, "securityLevelRuleTypes cannot be null"))
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableMap(SecurityLevelRuleType::id, Function.identity()));
    }

    public Optional<SecurityLevelRuleType> get(String id) {
        // A null id is rejected rather than treated as missing; an unknown id gives an empty
        // Optional.
        SecurityLevelRuleType securityLevelRuleType = securityLevelRuleTypes.get(Objects.requireNonNull(id, "id cannot be null"));
        return Optional.ofNullable(securityLevelRuleType);
    }

    public JsonObject getJsonSchema() {
        // Holds one oneOf branch per type, in the map's iteration order, which toUnmodifiableMap
        // leaves unspecified. With no types, oneOf receives an empty list.
        List<Consumer<SchemaUtil.Builder>> securityLevelRuleTypeSchemas = new ArrayList<>(securityLevelRuleTypes.size());
        for (SecurityLevelRuleType securityLevelRuleType : securityLevelRuleTypes.values()) {
            Consumer<SchemaUtil.Builder> securityLevelRuleTypeSchema = schemaBuilder ->
                    schemaBuilder.copy(SecurityLevelRuleConfig.getJsonSchema(securityLevelRuleType));
            securityLevelRuleTypeSchemas.add(securityLevelRuleTypeSchema);
        }

        return SchemaUtil.builder()
                .oneOf(securityLevelRuleTypeSchemas)
                .build();
    }
}
