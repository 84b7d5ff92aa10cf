/*
 * Maps an attribute by reading it straight from an AttributeSource, with no transformation. The
 * factory of selects one of two private subclasses from the config. When a sub-source name is set,
 * lookups use the get overload that takes that name. Otherwise they use the overload that takes
 * only the path. Both variants share the path and target class held in the base, and both wrap
 * AttributeSourceException in AttributeMapperException.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.direct;

import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapper;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperException;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSourceException;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Responsible for mapping attributes directly.
 */
abstract class DirectAttributeMapper<T> implements AttributeMapper<T> {

    final String attributePath;
    final Class<T> clazz;

    DirectAttributeMapper(@Nonnull String attributePath, @Nonnull Class<T> clazz) {
        this.attributePath = attributePath;
        this.clazz = clazz;
    }

    @Nonnull
    static <T> DirectAttributeMapper<T> of(@Nonnull DirectAttributeMapperConfig config,
                                           @Nonnull Class<T> clazz) {
        Optional<String> optSubSourceName = config.getSubSourceName();
        String attributePath = config.getAttributePath();

        // The variant is chosen once here, so a mapper keeps its lookup form for its whole life
        // and never consults the config again.
        if (optSubSourceName.isPresent()) {
            String subSourceName = optSubSourceName.get();
            return new ConfiguredSubSourceAttributeMapper<>(subSourceName, attributePath, clazz);
        }

        return new DefaultSubSourceAttributeMapper<>(attributePath, clazz);
    }

    private static class DefaultSubSourceAttributeMapper<T> extends DirectAttributeMapper<T> {
        DefaultSubSourceAttributeMapper(@Nonnull String attributePath, @Nonnull Class<T> clazz) {
            super(attributePath, clazz);
        }

        @Override
        @Nonnull
        public Optional<T> map(@Nonnull AttributeSource attributeSource) throws AttributeMapperException {
            try {
                // The source's Optional is returned unchanged; only AttributeSourceException is
                // converted, with the original kept as the cause.
                return attributeSource.get(attributePath, clazz);
            } catch (AttributeSourceException e) {
                throw new AttributeMapperException("Unable to directly map attribute", e);
            }
        }
    }

    private static class ConfiguredSubSourceAttributeMapper<T> extends DirectAttributeMapper<T> {
        private final String subSourceName;

        ConfiguredSubSourceAttributeMapper(@Nonnull String subSourceName,
                                           @Nonnull String attributePath,
                                           @Nonnull Class<T> clazz) {
            super(attributePath, clazz);
            this.subSourceName = subSourceName;
        }

        @Override
        @Nonnull
        public Optional<T> map(@Nonnull AttributeSource attributeSource) throws AttributeMapperException {
            try {
                // Passes the configured sub-source name ahead of the path; otherwise identical to
                // the default variant, including the exception wrapping.
                return attributeSource.get(subSourceName, attributePath, clazz);
            } catch (AttributeSourceException e) {
                throw new AttributeMapperException("Unable to directly map attribute", e);
            }
        }
    }
}
