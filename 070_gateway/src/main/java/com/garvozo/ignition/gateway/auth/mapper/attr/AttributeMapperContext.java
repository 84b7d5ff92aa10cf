package com.garvozo.ignition.gateway.auth.mapper.attr;

import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * Contextual information that may be utilized by an {@link AttributeMapperType} to construct an {@link AttributeMapper}.
 *
 * @param <T> the type of Java object that will later be produced by the AttributeMapper
 * @see AttributeMapperType#create(AttributeMapperContext)
 */
public interface AttributeMapperContext<T> {

    /**
     * @return the Ignition gateway context
     */
    GatewayContext gatewayContext();

    /**
     * @return the configuration of the {@code AttributeMapper} being created
     */
    AttributeMapperConfig config();

    /**
     * @return the type of element that will result from the {@code AttributeMapper}
     */
    Class<T> type();

}
