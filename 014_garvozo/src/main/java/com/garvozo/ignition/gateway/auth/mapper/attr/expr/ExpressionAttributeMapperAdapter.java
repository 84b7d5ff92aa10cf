/*
 * Builds expression attribute mappers from JSON configuration. create reads the tree into an
 * AttributeMapperExpressionConfig, parses its source text against the gateway context, and wraps
 * the parsed expression together with the target class. Every failure on that path is rethrown as
 * one AttributeMapperAdapterException, so callers handle a single checked exception type.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.expr;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperAdapter;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperAdapterException;
import com.garvozo.ignition.gateway.model.GatewayContext;

import javax.annotation.Nonnull;

public class ExpressionAttributeMapperAdapter implements AttributeMapperAdapter {
    
    private static final String TYPE_ID = "expression";
    
    /**
     * Shared static Gson; the registered adapter is what reads the "source" property, since the
     * config's constructor is private.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(AttributeMapperExpressionConfig.class,
                    new AttributeMapperExpressionConfig.GsonAdapter())
            .create();
    
    private final GatewayContext gatewayContext;
    
    public ExpressionAttributeMapperAdapter(@Nonnull GatewayContext gatewayContext) {
        this.gatewayContext = gatewayContext;
    }
    
    @Nonnull
    public String getType() {
        return TYPE_ID;
    }
    
    @Override
    @Nonnull
    public <T> ExpressionAttributeMapper<T> create(@Nonnull JsonElement config,
                                                   @Nonnull Class<T> clazz) throws AttributeMapperAdapterException {
        try {
            AttributeMapperExpressionConfig exprConfig =
                    GSON.fromJson(config, AttributeMapperExpressionConfig.class);
        
            AttributeMapperExpression expr = AttributeMapperExpression.create(gatewayContext, exprConfig.source);
            return new ExpressionAttributeMapper<>(expr, clazz);
        } catch (Exception e) {
            // Catching Exception covers both JSON reading errors and parse failures from
            // AttributeMapperExpression.create, which declares throws Exception; the original is
            // kept as the cause.
            throw new AttributeMapperAdapterException("Unable to create new expression attribute mapper", e);
        }
    }
}
