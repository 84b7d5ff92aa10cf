/*
 * Creates authentication methods by reading the type id from the context's config, looking that id
 * up in the registry and delegating creation to the matching type.
 */
package com.garvozo.ignition.gateway.auth.authn.methods;

import java.util.Objects;
import java.util.Optional;

public class AuthenticationMethodFactory {

    private final AuthenticationMethodRegistry registry;

    public AuthenticationMethodFactory(AuthenticationMethodRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry cannot be null");
    }

    public AuthenticationMethod create(AuthenticationMethodContext context) throws AuthenticationMethodFactoryException {
        // A null context or null type id throws NullPointerException here or in the lookup,
        // outside the try, so it is not wrapped.
        String id = context.config().getType();
        Optional<AuthenticationMethodType> optType = registry.get(id);
        if (optType.isEmpty()) {
            // An unknown id fails before any type is called, with no cause attached.
            throw new AuthenticationMethodFactoryException(String.format("Authentication method type '%s' does not exist", id));
        }

        AuthenticationMethodType type = optType.get();
        try {
            return type.create(context);
        } catch (Exception e) {
            throw new AuthenticationMethodFactoryException("Unable to create authentication method of type '%s'".formatted(id), e);
        }
    }
}
