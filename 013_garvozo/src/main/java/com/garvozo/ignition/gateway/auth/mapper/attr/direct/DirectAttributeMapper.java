/*
 * Builds a mapper from a direct-mapper configuration and reads one attribute path from an
 * AttributeSource as the requested class. The factory method picks one of two variants by whether
 * the configuration names a sub-source. Each variant fixes the path and target class at
 * construction, then on every map call passes them to the matching AttributeSource lookup. Any
 * AttributeSourceException is rethrown as AttributeMapperException, so callers deal with the
 * single exception type declared by AttributeMapper.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.direct;

import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapper;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperException;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSourceException;

import java.util.Objects;
import java.util.Optional;

/**
 * A {@link DirectAttributeMapperType type} of {@link AttributeMapper} configurable via {@link DirectAttributeMapperConfig}
 * that is responsible for directly mapping an attribute value found from an {@link AttributeSource} to a Java object.
 *
 * @param <T> the type of Java object that is the result of the attribute mapping
 */
abstract class DirectAttributeMapper<T> implements AttributeMapper<T> {

    /**
     * Shared by both variants; the constructor guarantees it is non-null, so map never passes a
     * null path to the source.
     */
    final String attributePath;
    final Class<T> clazz;

    DirectAttributeMapper(String attributePath, Class<T> clazz) {
        // Rejecting nulls here covers both variants, since both pass through this constructor.
        this.attributePath = Objects.requireNonNull(attributePath, "attributePath cannot be null");
        this.clazz = Objects.requireNonNull(clazz, "clazz cannot be null");
    }

    /**
     * A null config fails at once; a null clazz is rejected later by the constructor. For example,
     * a config whose sub-source name is "x" yields a mapper that reads the path under "x", and a
     * config with no sub-source name yields one that uses the lookup without a sub-source
     * argument.
     */
    static <T> DirectAttributeMapper<T> of(DirectAttributeMapperConfig config, Class<T> clazz) {
        Objects.requireNonNull(config, "config cannot be null");

        var optSubSourceName = config.getSubSourceName();
        var attributePath = config.getAttributePath();

        if (optSubSourceName.isPresent()) {
            var subSourceName = optSubSourceName.get();

            return new ConfiguredSubSourceAttributeMapper<>(subSourceName, attributePath, clazz);
        } else {
            return new DefaultSubSourceAttributeMapper<>(attributePath, clazz);
        }
    }

    private static class DefaultSubSourceAttributeMapper<T> extends DirectAttributeMapper<T> {

        DefaultSubSourceAttributeMapper(String attributePath, Class<T> clazz) {
            super(attributePath, clazz);
        }

        /**
         * Calls the two-argument lookup, so the result depends only on how the source resolves a
         * path without a sub-source name.
         */
        @Override
        public Optional<T> map(AttributeSource attributeSource) throws AttributeMapperException {
            try {
                return attributeSource.get(attributePath, clazz);
            } catch (AttributeSourceException e) {
                // The original exception is kept as the cause, so the source's failure detail
                // stays in the stack trace.
                throw new AttributeMapperException("Unable to directly map attribute", e);
            }
        }

    }

    private static class ConfiguredSubSourceAttributeMapper<T> extends DirectAttributeMapper<T> {

        /**
         * Fixed at construction and passed on every lookup, so one mapper always reads from the
         * same sub-source.
         */
        private final String subSourceName;

        ConfiguredSubSourceAttributeMapper(String subSourceName, String attributePath, Class<T> clazz) {
            super(attributePath, clazz);

            // The super call runs first, so a null path is reported before a null sub-source name.
            this.subSourceName = Objects.requireNonNull(subSourceName, "subSourceName cannot be null");
        }

        @Override
        public Optional<T> map(AttributeSource attributeSource) throws AttributeMapperException {
            try {
                return attributeSource.get(subSourceName, attributePath, clazz);
            } catch (AttributeSourceException e) {
                throw new AttributeMapperException("Unable to directly map attribute", e);
            }
        }

    }

}
