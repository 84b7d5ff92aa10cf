/*
 * Builds alarm filters over shelved entries by matching the provider and system named in each
 * entry's path. Each field reads one component from the entry's path, parsing it into a
 * QualifiedPath first when needed. The Builder adds one path condition per field onto a single
 * filter instance, and build hands that instance back.
 */
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AbstractFilter;
import com.garvozo.ignition.common.alarming.query.Field;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Arrays;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class ShelvedFilter extends AbstractFilter<ShelvedPath> {

    private static final long serialVersionUID = 3308965322993766310L;

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("alarm.Shelved.Filter");
    public static final Field<ShelvedPath, StringPath, PathCondition<StringPath>> PROVIDER = new Field<>("_provider_") {
        @Override
        public @Nullable StringPath getValueFor(ShelvedPath target) {
            // Yields the "prov" component, or "*" when the path cannot be parsed or lacks that
            // component, because Optional.map turns a null result into an empty Optional.
            String providerName = convertToQualifiedPath(target.getPath())
                .map(path -> path.getPathComponent("prov"))
                .orElse("*");
            return StringPath.of(providerName);
        }
    };

    public static final Field<ShelvedPath, StringPath, PathCondition<StringPath>> SYSTEM = new Field<>("_system_") {
        @Override
        public StringPath getValueFor(ShelvedPath target) {
            // Same as PROVIDER but for the "sys" component, with the same "*" fallback.
            String systemName = convertToQualifiedPath(target.getPath())
                .map(path -> path.getPathComponent("sys"))
                .orElse("*");
            return StringPath.of(systemName);
        }
    };

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected LoggerEx getLogger() {
        return LOGGER;
    }

    /**
     * A QualifiedPath is passed through as is. Any other path is re-parsed from its string form,
     * and a parse failure is logged and gives an empty Optional instead of throwing.
     */
    private static Optional<QualifiedPath> convertToQualifiedPath(Path path) {
        QualifiedPath parsedPath;
        if (path instanceof QualifiedPath qualifiedPath ) {
            return Optional.of(qualifiedPath);
        } else {
            try {
                parsedPath = QualifiedPath.parse(path.toString());
            } catch (Exception e) {
                LOGGER.error("Failed to parse path: " + path, e);
                parsedPath = null;
            }
        }
        return Optional.ofNullable(parsedPath);
    }

    /**
     * Every call changes the one filter created with the builder, and build returns that same
     * object, so builder calls made after build still change it.
     */
    public static class Builder {

        private final ShelvedFilter filter = new ShelvedFilter();

        public Builder providerFilter(String... providers) {
            return addFilter(PROVIDER, providers);
        }

        public Builder systemFilter(String... systems) {
            return addFilter(SYSTEM, systems);
        }

        private Builder addFilter(
            Field<ShelvedPath, StringPath, PathCondition<StringPath>> field, String[] values) {
            // Null or empty values add nothing and leave that field unrestricted. Otherwise all
            // values go into one PathCondition, which is joined to earlier conditions with and.
            if (values != null && values.length > 0) {
                StringPath[] stringPaths =
                    Arrays.stream(values)
                        .map(StringPath::of)
                        .toArray(StringPath[]::new);
                filter.and(field, new PathCondition<>(stringPaths));
            }
            return this;
        }

        public ShelvedFilter build() {
            return filter;
        }
    }
}
