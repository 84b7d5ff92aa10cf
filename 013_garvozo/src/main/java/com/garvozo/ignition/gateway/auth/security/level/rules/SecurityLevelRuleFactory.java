/*
 * Turns a rule config into a rule by looking up its type id in the registry and delegating
 * creation to that type. An unknown id and any creation failure both surface as
 * SecurityLevelRuleFactoryException.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

import java.util.Objects;
import java.util.Optional;

public record SecurityLevelRuleFactory(SecurityLevelRuleRegistry registry) {

    public SecurityLevelRuleFactory(SecurityLevelRuleRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry cannot be null");
    }

    public SecurityLevelRule create(SecurityLevelRuleContext context) throws SecurityLevelRuleFactoryException {
        String id = context.config().getType();
        Optional<SecurityLevelRuleType> optType = registry.get(id);
        // An unregistered id fails here, before any type-specific code runs.
        if (optType.isEmpty()) {
            throw new SecurityLevelRuleFactoryException("Security level rule type '%s' does not exist".formatted(id));
        }

        SecurityLevelRuleType type = optType.get();
        try {
            return type.create(context);
        } catch (Exception e) {
            throw new SecurityLevelRuleFactoryException(
                "Unable to create security level rule of type '%s'".formatted(id), e);
        }
    }
}
