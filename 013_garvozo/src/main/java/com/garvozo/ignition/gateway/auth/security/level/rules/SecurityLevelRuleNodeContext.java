package com.garvozo.ignition.gateway.auth.security.level.rules;

import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * Context given to a rule node: the gateway context, its config, name and path.
 */
public interface SecurityLevelRuleNodeContext {

    GatewayContext context();

    SecurityLevelRuleNodeConfig config();

    String name();

    String path();
}
