/*
 * Describes who is asking for tag access in three forms: roles, security zones and a tree of
 * security levels. Each private subclass stores one form and derives the others. The static
 * factories choose the subclass. emptyContext and systemContext return shared singletons with no
 * roles, zones or levels, differing only in isSystem. fromRolesAndZones keeps the two collections
 * and builds the level tree when first asked. fromSecurityLevels keeps the tree and pulls roles
 * and zones out of it on first request. equals, hashCode and toString all go through the four
 * abstract getters, so contexts built by different factories compare by what they return.
 */
package com.garvozo.ignition.common.tags.model;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.user.AuthenticatedUser;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class SecurityContext implements Serializable {

    private static final long serialVersionUID = 1;

    /**
     * Holds one context per thread; nothing in this class sets or reads it.
     */
    public static final ThreadLocal<SecurityContext> THREAD_LOCAL = new ThreadLocal<>();

    /**
     * A private constructor means every subclass is one of the nested classes below.
     */
    private SecurityContext() {
    }

    public abstract ImmutableCollection<String> getRoles();

    public abstract ImmutableCollection<String> getSecurityZones();

    public abstract ImmutableCollection<SecurityLevelConfig> getSecurityLevels();

    /**
     * Determines if this context represents the "system".
     *
     * @return {@code true} if represents the system context.
     */
    public abstract boolean isSystem();

    public static SecurityContext fromSecurityLevels(ImmutableCollection<SecurityLevelConfig> securityLevels) {
        return new SecurityLevelsSecurityContext(securityLevels);
    }

    public static SecurityContext fromRolesAndZones(ImmutableCollection<String> roles, ImmutableCollection<String> zones) {
        return new RolesZonesSecurityContext(roles, zones);
    }

    /**
     * Roles are copied into an ImmutableSet, so duplicate role names collapse to one.
     */
    public static SecurityContext fromAuthenticatedUser(AuthenticatedUser user) {
        ImmutableCollection<String> roles = ImmutableSet.copyOf(user.getRoles());

        ImmutableCollection<String> securityZones;
        // The zones attribute is read as an untyped list, because its elements are not guaranteed
        // to be strings.
        List<?> zones = user.get(AuthenticatedUser.SecurityZones);
        if (zones == null) {
            //No zones attribute on the user: treat as no security zones.
            securityZones = ImmutableSet.of();
        } else {
            // Non-string entries are dropped rather than failing. For example, ["A", 5, "B", "A"]
            // becomes {"A", "B"}.
            securityZones = zones.stream()
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .collect(ImmutableSet.toImmutableSet());
        }

        return fromRolesAndZones(roles, securityZones);
    }

    public static SecurityContext emptyContext() {
        return EmptySecurityContext.INSTANCE;
    }

    public static SecurityContext systemContext() {
        return SystemSecurityContext.INSTANCE;
    }

    /**
     * Comparison uses the getters, not the concrete class. A roles/zones context and a
     * security-level context are therefore equal when all four values match, including the lazily
     * derived ones.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SecurityContext)) {
            return false;
        }
        SecurityContext that = (SecurityContext) o;
        return Objects.equals(isSystem(), that.isSystem()) &&
            Objects.equals(getRoles(), that.getRoles()) &&
            Objects.equals(getSecurityZones(), that.getSecurityZones()) &&
            Objects.equals(getSecurityLevels(), that.getSecurityLevels());
    }

    @Override
    public int hashCode() {
        // Hashes the same four getter values that equals compares, which keeps the two consistent.
        return Objects.hash(isSystem(), getRoles(), getSecurityZones(), getSecurityLevels());
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("system", isSystem())
            .append("roles", getRoles())
            .append("securityZones", getSecurityZones())
            .append("securityLevels", getSecurityLevels())
            .toString();
    }

    /**
     * Base class for contexts with no identity: every collection is empty, and subclasses supply
     * only isSystem.
     */
    private static abstract class AnonymousSecurityContext extends SecurityContext {

        private static final long serialVersionUID = 1;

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
    }

    private static class EmptySecurityContext extends AnonymousSecurityContext {

        private static final long serialVersionUID = 1;

        /**
         * Deserializing creates a separate object. It still equals this instance, because equality
         * is by value.
         */
        private static final EmptySecurityContext INSTANCE = new EmptySecurityContext();

        @Override
        public boolean isSystem() {
            return false;
        }
    }

    private static class SystemSecurityContext extends AnonymousSecurityContext {

        private static final long serialVersionUID = 1;

        private static final SystemSecurityContext INSTANCE = new SystemSecurityContext();

        @Override
        public boolean isSystem() {
            return true;
        }
    }

    private static class RolesZonesSecurityContext extends SecurityContext {

        private static final long serialVersionUID = 1;

        private final ImmutableCollection<String> roles;
        private final ImmutableCollection<String> zones;

        /**
         * Transient and built on first use. After deserialization it is null again, and
         * getSecurityLevels rebuilds it from roles and zones.
         */
        private transient ImmutableCollection<SecurityLevelConfig> securityLevels;

        private RolesZonesSecurityContext(ImmutableCollection<String> roles, ImmutableCollection<String> zones) {
            this.roles = roles;
            this.zones = zones;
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
         * Builds two branches and merges them: Authenticated, then Roles, then one child per role
         * name; and SecurityZones with one child per zone. For example, roles {Admin} and zones
         * {Plant} give Authenticated/Roles/Admin merged with SecurityZones/Plant.
         */
        private ImmutableCollection<SecurityLevelConfig> doGetSecurityLevels() {
            SecurityLevelConfig rolesNode = ReservedSecurityLevel.Roles.withChildren(roles.toArray(String[]::new));
            SecurityLevelConfig authenticatedNode = ReservedSecurityLevel.Authenticated.withChildren(rolesNode);
            SecurityLevelConfig securityZonesNode = ReservedSecurityLevel.SecurityZones.withChildren(zones.toArray(String[]::new));
            return SecurityLevelConfig.merge(authenticatedNode, securityZonesNode);
        }

        @Override
        public ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
            if (securityLevels == null) {
                securityLevels = doGetSecurityLevels();
            }
            return securityLevels;
        }

        @Override
        public boolean isSystem() {
            return false;
        }

    }

    private static class SecurityLevelsSecurityContext extends SecurityContext {

        private static final long serialVersionUID = 1;

        /**
         * Both are transient caches derived from securityLevels. They are rebuilt on first access
         * after construction or deserialization.
         */
        private transient ImmutableCollection<String> roles;
        private transient ImmutableCollection<String> zones;

        private final ImmutableCollection<SecurityLevelConfig> securityLevels;


        private SecurityLevelsSecurityContext(ImmutableCollection<SecurityLevelConfig> securityLevels) {
            this.securityLevels = securityLevels;
        }

        /**
         * Finds the Roles node in the stored tree with ReservedSecurityLevel.find and returns the
         * names of its children. If no Roles node exists, the result is an empty set. For example,
         * a Roles node with children Admin and Ops yields {Admin, Ops}.
         */
        private ImmutableCollection<String> doGetRoles() {
            return ReservedSecurityLevel.Roles.find(securityLevels)
                .map(roles -> roles.getChildren().stream()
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
         * Same lookup as for roles, using the SecurityZones node. It yields an empty set when that
         * node is absent.
         */
        private ImmutableCollection<String> doGetSecurityZones() {
            return ReservedSecurityLevel.SecurityZones.find(securityLevels)
                .map(zones -> zones.getChildren().stream()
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

    }
}
