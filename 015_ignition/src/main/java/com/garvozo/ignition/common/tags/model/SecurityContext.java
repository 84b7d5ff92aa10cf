/*
 * Models the identity used for tag access checks as an immutable value held in one of four private
 * subclasses: empty, system, roles-and-zones, or security-level trees. The roles-and-zones kind
 * derives its security levels lazily, and the security-level kind derives roles and zones lazily,
 * so every kind answers all three getters. Each context also carries an optional TagReferencePath,
 * and replaceTagReferencePath returns a new context of the same kind instead of changing the
 * receiver. equals and hashCode compare only the system flag, roles, zones and levels. GsonAdapter
 * writes and reads a different JSON shape for each kind.
 */
package com.garvozo.ignition.common.tags.model;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.config.model.TagReferencePath;
import com.garvozo.ignition.common.user.AuthenticatedUser;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jspecify.annotations.Nullable;

/**
 * Defines the security context (roles, security zones, security levels) used when checking access to tags.
 * <br>
 * Instances are always one of the private nested subclasses of this class.
 */
public abstract class SecurityContext implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A per-thread slot for a context; nothing in this class reads or sets it, so whoever sets it
     * is responsible for clearing it.
     */
    public static final ThreadLocal<SecurityContext> THREAD_LOCAL = new ThreadLocal<>();

    private SecurityContext() {
        // Only the nested subclasses may extend this class
    }

    public abstract ImmutableCollection<String> getRoles();

    public abstract ImmutableCollection<String> getSecurityZones();

    public abstract ImmutableCollection<SecurityLevelConfig> getSecurityLevels();

    /**
     * Never returns null: each subclass falls back to a new, empty TagReferencePath when it stores
     * none.
     */
    public abstract TagReferencePath getTagReferencePath();

    /**
     * Each subclass returns a fresh instance of its own kind that keeps its roles, zones or
     * levels; passing null makes the new context report an empty path.
     */
    public abstract SecurityContext replaceTagReferencePath(@Nullable TagReferencePath newTagReferencePath);

    public SecurityContext addTagReferencePath(TagReferenceLocation path) {
        // Wraps whatever addPath returns in a new context of the same kind through
        // replaceTagReferencePath.
        return replaceTagReferencePath(getTagReferencePath().addPath(path));
    }

    public abstract boolean isSystem();

    // region static factory methods
    public static SecurityContext fromSecurityLevels(ImmutableCollection<SecurityLevelConfig> securityLevels) {
        // Starts with no reference path; the constructor copies the levels into an ImmutableSet,
        // so duplicates are dropped.
        return new SecurityLevelsSecurityContext(securityLevels, null);
    }

    public static SecurityContext fromRolesAndZones(ImmutableCollection<String> roles, ImmutableCollection<String> zones) {
        // Starts with no reference path; roles and zones are copied into ImmutableSets, so
        // duplicate names collapse.
        return new RolesZonesSecurityContext(roles, zones, null);
    }

    public static SecurityContext fromAuthenticatedUser(AuthenticatedUser user) {
        // Copying into a set drops duplicate role names while keeping first-seen order.
        ImmutableCollection<String> roles = ImmutableSet.copyOf(user.getRoles());

        // The attribute is read as a List of unknown element type, so its elements are filtered
        // below.
        List<?> zones = user.get(AuthenticatedUser.SecurityZones);

        ImmutableCollection<String> securityZones;
        // A user without the zones attribute gets an empty zone set rather than a null.
        if (zones == null) {
            securityZones = ImmutableSet.of();
        } else {
            // Elements that are not Strings are skipped, and duplicates collapse; for example
            // ["Line1", 5, "Line2", "Line1"] yields {Line1, Line2}.
            securityZones =
                zones.stream()
                    .filter(String.class::isInstance)
                    .map(String.class::cast)
                    .collect(ImmutableSet.toImmutableSet());
        }

        return fromRolesAndZones(roles, securityZones);
    }

    public static SecurityContext emptyContext() {
        // Shared singleton with no reference path; adding a path creates a separate instance and
        // leaves this one untouched.
        return EmptySecurityContext.INSTANCE;
    }

    public static SecurityContext systemContext() {
        // Shared singleton whose isSystem is true; like the empty context it has no roles, zones
        // or levels.
        return SystemSecurityContext.INSTANCE;
    }
    // endregion

    // region equals/hashCode/toString
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Accepts any subclass, so the comparison below decides equality rather than the concrete
        // kind.
        if (!(o instanceof SecurityContext that)) return false;
        // Compares through the getters, not the fields, so two contexts of different kinds whose
        // flags, roles, zones and levels all match are equal, and contexts differing only in
        // reference path are also equal.
        return Objects.equals(isSystem(), that.isSystem()) &&
            Objects.equals(getRoles(), that.getRoles()) &&
            Objects.equals(getSecurityZones(), that.getSecurityZones()) &&
            Objects.equals(getSecurityLevels(), that.getSecurityLevels());
    }

    @Override
    public int hashCode() {
        // Hashes the same four values equals compares, leaving the reference path out so the
        // equals/hashCode contract holds.
        return Objects.hash(isSystem(), getRoles(), getSecurityZones(), getSecurityLevels());
    }

    @Override
    public String toString() {
        // Like equals, the output leaves out the reference path.
        return new ToStringBuilder(this)
            .append("system", isSystem())
            .append("roles", getRoles())
            .append("securityZones", getSecurityZones())
            .append("securityLevels", getSecurityLevels())
            .toString();
    }
    // endregion

    private static abstract class AnonymousSecurityContext extends SecurityContext {
        private static final long serialVersionUID = 1L;

        // This can be used to supply "extra" information that follows this special-use security context
        protected final @Nullable TagReferencePath tagReferencePath;

        /**
         * A null path is allowed; getTagReferencePath turns it into an empty one.
         */
        private AnonymousSecurityContext(@Nullable TagReferencePath tagReferencePath) {
            this.tagReferencePath = tagReferencePath;
        }

        /**
         * Anonymous contexts hold no roles, zones or levels, so the empty and system kinds differ
         * only in isSystem.
         */
        @Override
        public ImmutableCollection<String> getRoles() {
            return ImmutableSet.of();
        }

        @Override
        public ImmutableCollection<String> getSecurityZones() {
            return ImmutableSet.of();
        }

        @Override
        public ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
            return ImmutableSet.of();
        }

        @Override
        public TagReferencePath getTagReferencePath() {
            // A new empty path is created on each call when none is stored.
            return tagReferencePath != null ? tagReferencePath : new TagReferencePath();
        }
    }

    private static class EmptySecurityContext extends AnonymousSecurityContext {
        private static final long serialVersionUID = 1L;

        private static final EmptySecurityContext INSTANCE = new EmptySecurityContext(null);

        private EmptySecurityContext(@Nullable TagReferencePath tagReferencePath) {
            super(tagReferencePath);
        }

        @Override
        public boolean isSystem() {
            return false;
        }

        @Override
        public SecurityContext replaceTagReferencePath(TagReferencePath newTagReferencePath) {
            // Returns a new empty-kind context so the shared INSTANCE keeps its null path.
            return new EmptySecurityContext(newTagReferencePath);
        }
    }

    private static class SystemSecurityContext extends AnonymousSecurityContext {
        private static final long serialVersionUID = 1L;

        private static final SystemSecurityContext INSTANCE =
            new SystemSecurityContext(null);

        private SystemSecurityContext(@Nullable TagReferencePath tagReferencePath) {
            super(tagReferencePath);
        }

        @Override
        public boolean isSystem() {
            return true;
        }

        @Override
        public SecurityContext replaceTagReferencePath(TagReferencePath newTagReferencePath) {
            // Returns a new system-kind context, which still reports isSystem as true.
            return new SystemSecurityContext(newTagReferencePath);
        }
    }

    private static class RolesZonesSecurityContext extends SecurityContext {
        private static final long serialVersionUID = 1L;

        private final ImmutableCollection<String> roles;
        private final ImmutableCollection<String> zones;
        /**
         * Transient cache of the derived level tree; it is not serialized and is rebuilt on the
         * first getSecurityLevels call after deserialization.
         */
        private transient ImmutableCollection<SecurityLevelConfig> securityLevels;

        private final @Nullable TagReferencePath tagReferencePath;

        private RolesZonesSecurityContext(
            ImmutableCollection<String> roles,
            ImmutableCollection<String> zones,
            @Nullable TagReferencePath tagReferencePath
        ) {
            // Copied into ImmutableSets, so a list argument from a caller loses duplicates and can
            // no longer be changed through the caller's reference.
            this.roles = ImmutableSet.copyOf(roles);
            this.zones = ImmutableSet.copyOf(zones);

            this.tagReferencePath = tagReferencePath;
        }

        @Override
        public ImmutableCollection<String> getRoles() {
            return roles;
        }

        @Override
        public ImmutableCollection<String> getSecurityZones() {
            return zones;
        }

        /**
         * Builds two trees and merges them: the role names as children of the reserved Roles
         * level, placed under Authenticated, and the zone names as children of SecurityZones. With
         * roles {Admin} and zones {Plant1}, this gives Authenticated > Roles > Admin plus
         * SecurityZones > Plant1. Even with no roles, the Authenticated and Roles levels are still
         * built.
         */
        private ImmutableCollection<SecurityLevelConfig> doGetSecurityLevels() {
            SecurityLevelConfig rolesNode =
                ReservedSecurityLevel.Roles.withChildren(
                    roles.toArray(String[]::new)
                );

            SecurityLevelConfig authenticatedNode =
                ReservedSecurityLevel.Authenticated.withChildren(rolesNode);

            SecurityLevelConfig securityZonesNode =
                ReservedSecurityLevel.SecurityZones.withChildren(
                    zones.toArray(String[]::new)
                );

            return SecurityLevelConfig.merge(authenticatedNode, securityZonesNode);
        }

        @Override
        public ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
            // Computed once per instance on first use and then reused.
            if (securityLevels == null) {
                securityLevels = doGetSecurityLevels();
            }
            return securityLevels;
        }

        @Override
        public boolean isSystem() {
            return false;
        }

        @Override
        public TagReferencePath getTagReferencePath() {
            return tagReferencePath != null ? tagReferencePath : new TagReferencePath();
        }

        @Override
        public SecurityContext replaceTagReferencePath(TagReferencePath newTagReferencePath) {
            // Reuses the already-copied role and zone sets; only the path changes.
            return new RolesZonesSecurityContext(roles, zones, newTagReferencePath);
        }
    }

    private static class SecurityLevelsSecurityContext extends SecurityContext {
        private static final long serialVersionUID = 1L;

        /**
         * Transient caches derived from securityLevels on first use; they are rebuilt after
         * deserialization.
         */
        private transient ImmutableCollection<String> roles;
        private transient ImmutableCollection<String> zones;

        private final ImmutableCollection<SecurityLevelConfig> securityLevels;
        private final @Nullable TagReferencePath tagReferencePath;

        private SecurityLevelsSecurityContext(
            ImmutableCollection<SecurityLevelConfig> securityLevels,
            @Nullable TagReferencePath tagReferencePath
        ) {
            // The only serialized data besides the path; deserialize passes an ImmutableList,
            // which becomes a set here.
            this.securityLevels = ImmutableSet.copyOf(securityLevels);
            this.tagReferencePath = tagReferencePath;
        }

        /**
         * Looks up the reserved Roles level in securityLevels and collects the names of its
         * children. For example, a Roles level with children Admin and Operator gives {Admin,
         * Operator}. When no Roles level is found, the result is an empty set.
         */
        private ImmutableCollection<String> doGetRoles() {
            return
                ReservedSecurityLevel.Roles.find(securityLevels)
                    .map(roles ->
                        roles.getChildren().stream()
                            .map(SecurityLevelConfig::getName)
                            .collect(ImmutableSet.toImmutableSet()))
                    .orElseGet(ImmutableSet::of);
        }

        @Override
        public ImmutableCollection<String> getRoles() {
            if (roles == null) {
                roles = doGetRoles();
            }
            return roles;
        }

        /**
         * Same lookup as doGetRoles but for the reserved SecurityZones level; when it is absent,
         * the result is an empty set.
         */
        private ImmutableCollection<String> doGetSecurityZones() {
            return
                ReservedSecurityLevel.SecurityZones.find(securityLevels)
                    .map(zones ->
                        zones.getChildren().stream()
                            .map(SecurityLevelConfig::getName)
                            .collect(ImmutableSet.toImmutableSet()))
                    .orElseGet(ImmutableSet::of);
        }

        @Override
        public ImmutableCollection<String> getSecurityZones() {
            if (zones == null) {
                zones = doGetSecurityZones();
            }
            return zones;
        }

        @Override
        public ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
            return securityLevels;
        }

        @Override
        public boolean isSystem() {
            return false;
        }

        @Override
        public TagReferencePath getTagReferencePath() {
            return tagReferencePath != null ? tagReferencePath : new TagReferencePath();
        }

        @Override
        public SecurityContext replaceTagReferencePath(TagReferencePath newTagReferencePath) {
            // Keeps the same level set; only the reference path differs.
            return new SecurityLevelsSecurityContext(securityLevels, newTagReferencePath);
        }
    }

    /**
     * Picks a JSON shape by subclass: a securityLevels array, a pair of roles and zones arrays, or
     * "system": true. Every shape carries a tagReferencePath entry.
     */
    public static class GsonAdapter implements JsonSerializer<SecurityContext>, JsonDeserializer<SecurityContext> {
        private static final String SECURITY_LEVELS_PROP = "securityLevels";
        private static final String ROLES_PROP = "roles";
        private static final String ZONES_PROP = "zones";
        private static final String SYSTEM_PROP = "system";

        private static final String TAG_REFERENCE_PROP = "tagReferencePath";

        @Override
        public SecurityContext deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) throws JsonParseException {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // The path is read before any branch, so each recognised shape can attach it to the
            // context it builds.
            TagReferencePath path =
                jsonDeserializationContext.deserialize(jsonObject.get(TAG_REFERENCE_PROP), TagReferencePath.class);

            // Keys are checked in a fixed order: securityLevels wins over roles and zones, which
            // win over system. An object with roles but no zones falls through to the later
            // checks.
            if (jsonObject.has(SECURITY_LEVELS_PROP)) {
                JsonArray securityLevelsJsonArray = jsonObject.getAsJsonArray(SECURITY_LEVELS_PROP);

                ImmutableList.Builder<SecurityLevelConfig> securityLevelsBuilder = ImmutableList.builder();

                // Each array element is deserialized separately as a SecurityLevelConfig through
                // the context, and list order is kept until the constructor copies it into a set.
                for (JsonElement securityLevelJsonElement : securityLevelsJsonArray) {
                    SecurityLevelConfig securityLevel = jsonDeserializationContext.deserialize(
                        securityLevelJsonElement,
                        SecurityLevelConfig.class
                    );

                    securityLevelsBuilder.add(securityLevel);
                }

                ImmutableList<SecurityLevelConfig> securityLevels = securityLevelsBuilder.build();

                SecurityContext context = SecurityContext.fromSecurityLevels(securityLevels);
                // The path is attached only when it has locations; otherwise the factory result
                // with no stored path is returned, and it still reports an empty path.
                return path.getLocations().isEmpty() ? context : context.replaceTagReferencePath(path);
            } else if (jsonObject.has(ROLES_PROP) && jsonObject.has(ZONES_PROP)) {
                JsonArray rolesJsonArray = jsonObject.getAsJsonArray(ROLES_PROP);
                JsonArray zonesJsonArray = jsonObject.getAsJsonArray(ZONES_PROP);

                // Each element is read as a string, and duplicates collapse in the resulting set.
                ImmutableCollection<String> roles =
                    StreamSupport.stream(rolesJsonArray.spliterator(), false)
                        .map(JsonElement::getAsString)
                        .collect(ImmutableSet.toImmutableSet());

                ImmutableCollection<String> zones =
                    StreamSupport.stream(zonesJsonArray.spliterator(), false)
                        .map(JsonElement::getAsString)
                        .collect(ImmutableSet.toImmutableSet());

                SecurityContext result = SecurityContext.fromRolesAndZones(roles, zones);
                return path.getLocations().isEmpty() ? result : result.replaceTagReferencePath(path);
            } else if (jsonObject.has(SYSTEM_PROP)) {
                JsonElement systemJsonElement = jsonObject.get(SYSTEM_PROP);

                if (systemJsonElement.isJsonPrimitive()) {
                    JsonPrimitive systemJsonPrimitive = systemJsonElement.getAsJsonPrimitive();

                    // Only a boolean true selects the system context; "system": false, or a value
                    // that is not a boolean primitive, falls through to the empty context.
                    if (systemJsonPrimitive.isBoolean() && systemJsonPrimitive.getAsBoolean()) {
                        SecurityContext context = SecurityContext.systemContext();
                        return path.getLocations().isEmpty() ? context : context.replaceTagReferencePath(path);
                    }
                }
            }

            // Objects matching no shape, including the output of an empty context, yield the
            // shared empty context.
            return SecurityContext.emptyContext();
        }

        @Override
        public JsonElement serialize(
            SecurityContext securityContext,
            Type type,
            JsonSerializationContext jsonSerializationContext
        ) {
            JsonObject jsonObject = new JsonObject();

            // Dispatches on the runtime subclass; an empty context matches no branch and is
            // written with only its tagReferencePath entry.
            if (securityContext instanceof SecurityLevelsSecurityContext) {
                // Uses the three-argument collect form, with JsonArray::addAll as the combiner for
                // merging partial arrays.
                JsonArray securityLevelsJsonArray =
                    securityContext.getSecurityLevels()
                        .stream()
                        .map(securityLevel ->
                            jsonSerializationContext.serialize(
                                securityLevel, SecurityLevelConfig.class))
                        .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

                jsonObject.add(SECURITY_LEVELS_PROP, securityLevelsJsonArray);
            } else if (securityContext instanceof RolesZonesSecurityContext) {
                JsonArray rolesJsonArray =
                    securityContext.getRoles()
                        .stream()
                        .map(JsonPrimitive::new)
                        .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

                JsonArray zonesJsonArray =
                    securityContext.getSecurityZones()
                        .stream()
                        .map(JsonPrimitive::new)
                        .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

                jsonObject.add(ROLES_PROP, rolesJsonArray);
                jsonObject.add(ZONES_PROP, zonesJsonArray);
            } else if (securityContext instanceof SystemSecurityContext) {
                // The only marker for the system kind; deserialize checks for exactly this boolean
                // true.
                jsonObject.addProperty(SYSTEM_PROP, true);
            }

            // Always written, even when empty, because getTagReferencePath never returns null.
            jsonObject.add(
                TAG_REFERENCE_PROP,
                jsonSerializationContext.serialize(
                    securityContext.getTagReferencePath(),
                    TagReferencePath.class));

            return jsonObject;
        }
    }
}
