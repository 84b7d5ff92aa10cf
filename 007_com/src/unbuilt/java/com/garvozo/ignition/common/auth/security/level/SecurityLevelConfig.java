/*
 * Models security levels as a tree of named nodes, each with a description and child nodes.
 * Lookups walk a path of names one tree level at a time, matching each name against the current
 * children. merge collapses same-named nodes and recurses into their combined children. fromPaths
 * turns each name path into a single chain and then merges the chains. JSON conversion goes
 * through the shared GSON instance and the nested adapter.
 */
package com.garvozo.ignition.common.auth.security.level;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.functional.Reducers;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class SecurityLevelConfig {

    /**
     * Uses the adapter's default non-simple mode, so fromJson and toJson keep descriptions.
     */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(SecurityLevelConfig.class, new GsonAdapter())
            .create();

    public final String name;
    public final String description;
    public final ImmutableCollection<SecurityLevelConfig> children;

    /**
     * Builds a leaf node with an empty description and no children.
     */
    public SecurityLevelConfig(@Nonnull String name) {
        this(name, "", ImmutableSet.of());
    }

    public SecurityLevelConfig(
            @Nonnull String name,
            @Nonnull String description,
            @Nonnull ImmutableCollection<SecurityLevelConfig> children
    ) {
        this.name = name;
        this.description = description;
        this.children = children;
    }

    /**
     * Keeps the children named path[index] and reduces them to one candidate with
     * Reducers::reduceRight. It then continues from that candidate at index + 1, giving an empty
     * Optional as soon as a level has no match. index must lie in [0, path.length).
     */
    @Nonnull
    private static Optional<SecurityLevelConfig> find(
            @Nonnull ImmutableCollection<SecurityLevelConfig> children,
            int index,
            @Nonnull String... path
    ) {
        Preconditions.checkArgument(index >= 0);
        Preconditions.checkArgument(index < path.length);

        return children.stream()
                .filter(child -> StringUtils.equals(child.name, path[index]))
                .reduce(Reducers::reduceRight)
                .flatMap(child -> child.find(index + 1, path));
    }


    /**
     * The path's first name is matched against the given collection, not against a parent. An
     * empty path fails the index < path.length check with IllegalArgumentException.
     */
    @Nonnull
    public static Optional<SecurityLevelConfig> find(
            @Nonnull ImmutableCollection<SecurityLevelConfig> children,
            @Nonnull String... path
    ) {
        return find(children, 0, path);
    }

    /**
     * Reaching index == path.length means every name has matched, so this node is the result. For
     * example, the path {"Authenticated", "Roles"} matches Authenticated at index 0, then Roles at
     * index 1, and the Roles node returns itself at index 2.
     */
    @Nonnull
    private Optional<SecurityLevelConfig> find(int index, @Nonnull String... path) {
        if (index == path.length) {
            return Optional.of(this);
        }

        return find(this.children, index, path);
    }


    /**
     * Searches below this node, so path[0] must name one of its children, not this node itself.
     */
    @Nonnull
    @SuppressWarnings("UnusedReturnValue")
    public Optional<SecurityLevelConfig> find(@Nonnull String... path) {
        return find(this.children, path);
    }


    /**
     * Children are hashed and compared by their collection's own equals, which differs between
     * List and Set types holding the same nodes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(name)
                .append(description)
                .append(children)
                .toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SecurityLevelConfig that = (SecurityLevelConfig) o;

        return new EqualsBuilder()
                .append(name, that.name)
                .append(description, that.description)
                .append(children, that.children)
                .isEquals();
    }

    @Override
    @Nonnull
    public String toString() {
        return new ToStringBuilder(this)
                .append("name", name)
                .append("description", description)
                .append("children", children)
                .toString();
    }

    /**
     * Parses through GSON, so the adapter's rules for missing descriptions and the children array
     * apply.
     */
    @Nonnull
    public static SecurityLevelConfig fromJson(@Nonnull String s) {
        return GSON.fromJson(s, SecurityLevelConfig.class);
    }

    @Nonnull
    public String toJson() {
        return GSON.toJson(this, SecurityLevelConfig.class);
    }

    @SuppressWarnings("CheckStyle")
    public static class GsonAdapter implements
            JsonDeserializer<SecurityLevelConfig>,
            JsonSerializer<SecurityLevelConfig> {

        private static final String NAME_ATTR = "name";
        private static final String DESCRIPTION_ATTR = "description";
        private static final String CHILDREN_ATTR = "children";

        /**
         * When true, descriptions are ignored on read and left out on write.
         */
        private final boolean simple;

        public GsonAdapter() {
            this(false);
        }

        public GsonAdapter(boolean simple) {
            this.simple = simple;
        }

        @Override
        public SecurityLevelConfig deserialize(
                JsonElement json,
                Type typeOfT,
                JsonDeserializationContext context
        ) {
            JsonObject jsonObject = json.getAsJsonObject();

            String name = jsonObject.get(NAME_ATTR).getAsString();
            // Falls back to "" when the attribute is absent or simple mode is on, so a node's
            // description is never null here.
            String description = (simple || !jsonObject.has(DESCRIPTION_ATTR))
                                 ? ""
                                 : jsonObject.get(DESCRIPTION_ATTR).getAsString();

            // The children array is read for every node, including leaves. The stream is parallel,
            // but toImmutableList keeps the array's order.
            ImmutableCollection<SecurityLevelConfig> children = StreamSupport
                    .stream(jsonObject.getAsJsonArray(CHILDREN_ATTR).spliterator(), true)
                    .map(jsonElement -> context.<SecurityLevelConfig>deserialize(
                            jsonElement,
                            SecurityLevelConfig.class
                    ))
                    .collect(ImmutableList.toImmutableList());

            return new SecurityLevelConfig(
                    name,
                    description,
                    children
            );
        }

        @Override
        public JsonElement serialize(
                SecurityLevelConfig src,
                Type typeOfSrc,
                JsonSerializationContext context
        ) {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty(NAME_ATTR, src.name);
            // Blank descriptions are left out, so a whitespace-only description reads back as "".
            if (!simple && !StringUtils.isBlank(src.description)) {
                jsonObject.addProperty(DESCRIPTION_ATTR, src.description);
            }
            // Each child is passed to context.serialize, so nested nodes are written by this same
            // adapter.
            jsonObject.add(CHILDREN_ATTR, src.children.stream()
                    .map(context::serialize)
                    .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));

            return jsonObject;
        }
    }


    /**
     * Groups non-null configs by name. Each group's descriptions are reduced with
     * Reducers::reduceRight, or become "" if there are none, and all of the group's children are
     * merged recursively. For example, A{B} and A{C} become one A{B, C}. groupingBy builds a
     * HashMap, so the output order does not follow the input order.
     */
    @Nonnull
    public static ImmutableCollection<SecurityLevelConfig> merge(@Nonnull SecurityLevelConfig... configs) {
        return Arrays.stream(configs)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(config -> config.name))
                .entrySet().stream()
                .map(entry -> new SecurityLevelConfig(
                        entry.getKey(),
                        entry.getValue().stream()
                        .map(config -> config.description)
                        .reduce(Reducers::reduceRight)
                        .orElse(""),
                        SecurityLevelConfig.merge(entry.getValue().stream()
                                .flatMap(config -> config.children.stream())
                                .toArray(SecurityLevelConfig[]::new))
                ))
                .collect(ImmutableList.toImmutableList());
    }


    /**
     * Builds a single chain from path[index] down to the last name. For example, {"A", "B", "C"}
     * gives A{B{C}}. A null name throws NullPointerException, and an index past the end throws
     * IllegalArgumentException.
     */
    @Nonnull
    private static SecurityLevelConfig fromPath(int index, @Nonnull String... path) {
        Preconditions.checkArgument(index < path.length);
        Preconditions.checkNotNull(path[index], "Path at index %s is null", index);

        if (index == path.length - 1) {
            return new SecurityLevelConfig(path[index]);
        } else {
            return new SecurityLevelConfig(
                    path[index],
                    "",
                    ImmutableSet.of(fromPath(index + 1, path))
            );
        }
    }


    @Nonnull
    private static SecurityLevelConfig fromPath(@Nonnull String... path) {
        return fromPath(0, path);
    }


    /**
     * Null and empty paths are skipped because fromPath would reject them. Merging then joins
     * shared prefixes, so {"Authenticated", "Roles"} and {"Authenticated", "Admin"} give one
     * Authenticated node with both children.
     */
    @Nonnull
    public static ImmutableCollection<SecurityLevelConfig> fromPaths(@Nonnull String[]... paths) {
        SecurityLevelConfig[] expandedPaths = Arrays.stream(paths)
                .filter(Objects::nonNull)
                .filter(path -> path.length > 0)
                .map(SecurityLevelConfig::fromPath)
                .toArray(SecurityLevelConfig[]::new);
        return merge(expandedPaths);
    }
}
