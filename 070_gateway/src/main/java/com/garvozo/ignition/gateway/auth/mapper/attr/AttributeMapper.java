package com.garvozo.ignition.gateway.auth.mapper.attr;

import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;

import java.util.Optional;

/**
 * An attribute mapper is a function used to map the value of an {@link AttributeSource} to another value.
 * This function is generally used to map or transform a web resolver's claims to values needed by Ignition, or
 * alternatively map or transform directory service attributes to such values.
 * <p>
 * Definitions of attribute mappers, including their configurations, are stored within the Ignition gateway.
 * Each definition has a {@link AttributeMapperConfig#getType() type} that links it to some {@link AttributeMapperType}
 * and is responsible for configuring it.
 * See {@link AttributeMapperFactory} for more information on how a mapper is constructed from its definition.
 * <p>
 * This functional interface generically represents such a mapper and its sole {@link #map(AttributeSource)} function
 * attempts to map some function of an attribute source to a specific Java object.
 *
 * @param <T> the type of Java object to map the attribute value to
 * @see AttributeMapperType
 * @see AttributeMapperFactory
 */
@FunctionalInterface
public interface AttributeMapper<T> {

    /**
     * Attempts to map a function of the given attribute source to a Java object.
     *
     * @param attributeSrc the source from which an attribute will be mapped to another value
     * @return an {@code Optional} containing the Java object if the mapped value was not {@code null};
     * otherwise, an empty {@code Optional}
     * @throws AttributeMapperException if the mapping is unsuccessful
     */
    Optional<T> map(AttributeSource attributeSrc) throws AttributeMapperException;

}
