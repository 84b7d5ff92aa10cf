/*
 * Keeps the available authentication method types keyed by id, answers lookups by id, and combines
 * every type's full config schema into one oneOf schema.
 */
package com.garvozo.ignition.gateway.auth.authn.methods;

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

public class AuthenticationMethodRegistry {

    private final Map<String, AuthenticationMethodType> authenticationMethodTypes;

    public AuthenticationMethodRegistry(AuthenticationMethodType... authenticationMethodTypes) {
        // Null entries are dropped. Two types sharing an id make toUnmodifiableMap throw
        // IllegalStateException, so ids must be unique, and the resulting map cannot change after
        // construction.
        this.authenticationMethodTypes = Arrays.stream(Objects.requireNonNull(authenticationMethodTypes, "authenticationMethodTypes cannot be null"))
            .filter(Objects::nonNull)
            .collect(Collectors.toUnmodifiableMap(AuthenticationMethodType::id, Function.identity()));
    }

    public Optional<AuthenticationMethodType> get(String id) {
        // A null id throws instead of returning empty; an unknown id gives an empty Optional.
        AuthenticationMethodType authenticationMethodType = authenticationMethodTypes.get(Objects.requireNonNull(id, "id cannot be null"));
        return Optional.ofNullable(authenticationMethodType);
    }

    public JsonObject getJsonSchema() {
        // Each type becomes a builder consumer that copies its typed schema; for example,
        // registering only the badge type yields a oneOf with one schema whose type constant is
        // "badge". Order follows the map's iteration, which an unmodifiable map does not specify.
        List<Consumer<SchemaUtil.Builder>> authenticationMethodTypeSchemas = new ArrayList<>(authenticationMethodTypes.size());
        for (AuthenticationMethodType authenticationMethodType : authenticationMethodTypes.values()) {
            Consumer<SchemaUtil.Builder> authenticationMethodTypeSchema = builder -> builder
                .copy(AuthenticationMethodConfig.getJsonSchema(authenticationMethodType));
            authenticationMethodTypeSchemas.add(authenticationMethodTypeSchema);
        }

        return SchemaUtil.builder()
            .oneOf(authenticationMethodTypeSchemas)
            .build();
    }
}
