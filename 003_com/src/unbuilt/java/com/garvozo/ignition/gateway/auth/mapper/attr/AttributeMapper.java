/*
 * Maps an AttributeSource to a value of type T. The result is a non-null Optional, so absence is
 * an empty Optional rather than null, and failures are thrown as AttributeMapperException.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr;

import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;

import java.util.Optional;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface AttributeMapper<T> {

    @Nonnull
    Optional<T> map(@Nonnull AttributeSource attributeSource) throws AttributeMapperException;
}
