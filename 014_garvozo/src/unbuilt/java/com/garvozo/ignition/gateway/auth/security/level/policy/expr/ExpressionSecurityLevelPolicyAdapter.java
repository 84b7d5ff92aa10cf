/*
 * Builds expression-based security level policies from JSON configuration, under the type id
 * "expression". create decodes the config through GSON, which routes it to
 * DerivedSecurityLevelPolicyExpressionConfig.GsonAdapter. It then parses the source string with
 * DerivedSecurityLevelPolicyExpression.create, using the stored gateway context, and wraps the
 * result in an ExpressionSecurityLevelPolicy.
 */
package com.garvozo.ignition.gateway.auth.security.level.policy.expr;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedSecurityLevelPolicyAdapter;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedSecurityLevelPolicyAdapterException;
import com.garvozo.ignition.gateway.model.GatewayContext;

import javax.annotation.Nonnull;

/**
 * Constructs security level policies based on the provided expression.
 */
public class ExpressionSecurityLevelPolicyAdapter implements DerivedSecurityLevelPolicyAdapter {
    private static final String TYPE_ID = "expression";

    /**
     * Registering the config's own adapter makes fromJson read the config through
     * GsonAdapter.deserialize.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(DerivedSecurityLevelPolicyExpressionConfig.class, new DerivedSecurityLevelPolicyExpressionConfig.GsonAdapter())
        .create();

    private final GatewayContext gatewayContext;

    public ExpressionSecurityLevelPolicyAdapter(@Nonnull GatewayContext gatewayContext) {
        this.gatewayContext = gatewayContext;
    }

    @Nonnull
    public String getType() {
        return TYPE_ID;
    }

    @Nonnull
    @Override
    public ExpressionSecurityLevelPolicy create(@Nonnull JsonElement config) throws DerivedSecurityLevelPolicyAdapterException {
        try {
            DerivedSecurityLevelPolicyExpressionConfig expressionSecurityLevelPolicyConfig = GSON.fromJson(config, DerivedSecurityLevelPolicyExpressionConfig.class);
            DerivedSecurityLevelPolicyExpression expression = DerivedSecurityLevelPolicyExpression.create(gatewayContext, expressionSecurityLevelPolicyConfig.source);
            return new ExpressionSecurityLevelPolicy(expression);
        } catch (Exception e) {
            throw new DerivedSecurityLevelPolicyAdapterException("Unable to create new expression security level policy", e);
        }
    }
}
