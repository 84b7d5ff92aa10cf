/*
 * Defines an AuthAdapter that builds an AttributeMapper for a requested value type from a JSON
 * configuration element.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.adapter.AuthAdapter;

import javax.annotation.Nonnull;

public interface AttributeMapperAdapter extends AuthAdapter {

    @Nonnull
    <T> AttributeMapper<T> create(@Nonnull JsonElement config, @Nonnull Class<T> type) throws AttributeMapperAdapterException;
}
