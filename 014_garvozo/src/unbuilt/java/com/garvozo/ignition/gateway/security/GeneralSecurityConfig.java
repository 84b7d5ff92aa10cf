/*
 * Holds the gateway's general security settings as one immutable value and moves it between three
 * forms: a Builder, a flat JSON object and a SystemPropertiesRecord. Every path into the class
 * ends in Builder.build(), which throws a NullPointerException when a required setting is missing.
 * It also fills defaults for the two boxed boolean flags and for the inactivity timeout.
 * GsonAdapter writes one JSON key per field and leaves out optional values that are absent; on
 * reading, absent keys become null or false. fromSystemProperties and saveToSystemProperties map
 * the same fields onto record properties, and saving replaces absent optional values with record
 * defaults.
 */
package com.garvozo.ignition.gateway.security;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import static com.garvozo.ignition.gateway.model.SystemPropertiesRecord.*;

/**
 * Every field is final and is set only by the private constructor, which only Builder.build()
 * calls, so a setting is changed by building a new instance. Four fields may be null, and their
 * getters return them as Optional. The six object fields checked in build() are never null in a
 * built instance.
 */
public class GeneralSecurityConfig {


    /**
     * Stored in the record under SystemAuthProfileId and in JSON under systemUserSource. build()
     * requires it even though the field here is a primitive.
     */
    private final long systemUserSource;
    private final String systemIdentityProvider;
    private final boolean forceIdpAuth;
    private final AuthenticationStrategy designerAuthStrategy;
    private final PermissionsConfig configPermissions;
    private final PermissionsConfig statusPagePermissions;
    @Nullable
    private final PermissionsConfig homePagePermissions;
    private final PermissionsConfig designerPermissions;
    @Nullable
    private final PermissionsConfig createProjectPermissions;
    private final String designerRoles;
    @Nullable
    private final String createProjectRoles;
    /**
     * Both flags are false unless explicitly set true, because build() maps an unset value to
     * false.
     */
    private final boolean allowUserAdmin;
    private final boolean allowDesignerSso;
    @Nullable
    private final String gatewayAuditProfile;
    /**
     * Always holds a value. When none was supplied, build() puts in -1, and that -1 is then
     * written unchanged to both JSON and the record.
     */
    private final long userInactivityTimeout;

    /**
     * Private so that build() is the only way in and its null checks can't be skipped. It assigns
     * the arguments without checking them.
     */
    private GeneralSecurityConfig(long systemUserSource,
                                  String systemIdentityProvider,
                                  boolean forceIdpAuth,
                                  AuthenticationStrategy designerAuthStrategy,
                                  PermissionsConfig configPermissions,
                                  PermissionsConfig statusPagePermissions,
                                  @Nullable PermissionsConfig homePagePermissions,
                                  PermissionsConfig designerPermissions,
                                  @Nullable PermissionsConfig createProjectPermissions,
                                  String designerRoles,
                                  @Nullable String createProjectRoles,
                                  boolean allowUserAdmin,
                                  boolean allowDesignerSso,
                                  @Nullable String gatewayAuditProfile,
                                  long userInactivityTimeout) {
        this.systemUserSource = systemUserSource;
        this.systemIdentityProvider = systemIdentityProvider;
        this.forceIdpAuth = forceIdpAuth;
        this.designerAuthStrategy = designerAuthStrategy;
        this.configPermissions = configPermissions;
        this.statusPagePermissions = statusPagePermissions;
        this.homePagePermissions = homePagePermissions;
        this.designerPermissions = designerPermissions;
        this.createProjectPermissions = createProjectPermissions;
        this.designerRoles = designerRoles;
        this.createProjectRoles = createProjectRoles;
        this.allowUserAdmin = allowUserAdmin;
        this.allowDesignerSso = allowDesignerSso;
        this.gatewayAuditProfile = gatewayAuditProfile;
        this.userInactivityTimeout = userInactivityTimeout;
    }

    public long getSystemUserSource() {
        return systemUserSource;
    }

    public String getSystemIdentityProvider() {
        return systemIdentityProvider;
    }

    public boolean isForceIdpAuth() {
        return forceIdpAuth;
    }

    public AuthenticationStrategy getDesignerAuthStrategy() {
        return designerAuthStrategy;
    }

    public PermissionsConfig getConfigPermissions() {
        return configPermissions;
    }

    public PermissionsConfig getStatusPagePermissions() {
        return statusPagePermissions;
    }

    /**
     * Wrapping in Optional keeps null away from callers. serialize relies on the empty case to
     * leave the JSON key out, and saveToSystemProperties relies on it to substitute a default.
     */
    public Optional<PermissionsConfig> getHomePagePermissions() {
        return Optional.ofNullable(homePagePermissions);
    }

    public PermissionsConfig getDesignerPermissions() {
        return designerPermissions;
    }

    public Optional<PermissionsConfig> getCreateProjectPermissions() {
        return Optional.ofNullable(createProjectPermissions);
    }

    public String getDesignerRoles() {
        return designerRoles;
    }

    public Optional<String> getCreateProjectRoles() {
        return Optional.ofNullable(createProjectRoles);
    }

    public boolean isAllowUserAdmin() {
        return allowUserAdmin;
    }

    public boolean isAllowDesignerSso() {
        return allowDesignerSso;
    }

    /**
     * Empty when no audit profile was given. Saving then writes the GatewayAuditProfile property's
     * default instead.
     */
    public Optional<String> getGatewayAuditProfile() {
        return Optional.ofNullable(gatewayAuditProfile);
    }

    public long getUserInactivityTimeout() {
        return userInactivityTimeout;
    }


    /**
     * Collects settings in mutable fields until build(). Several fields are boxed (Long, Boolean),
     * so a value that was never set stays null, and build() can tell that apart from zero or
     * false.
     */
    public static class Builder {

        /**
         * Boxed so the requireNonNull check in build() can detect that setSystemUserSource was
         * never called. A primitive field would silently default to 0.
         */
        private Long systemUserSource;
        private String systemIdentityProvider;
        /**
         * Primitive, so an unset flag reaches the config as false without any handling in build().
         */
        private boolean forceIdpAuth;
        private AuthenticationStrategy designerAuthStrategy;
        private PermissionsConfig configPermissions;
        private PermissionsConfig statusPagePermissions;
        private PermissionsConfig homePagePermissions;
        private PermissionsConfig designerPermissions;
        private PermissionsConfig createProjectPermissions;
        private String designerRoles;
        private String createProjectRoles;
        /**
         * Boxed like allowDesignerSso. build() turns null into false through Boolean.TRUE.equals.
         */
        private Boolean allowUserAdmin;
        private Boolean allowDesignerSso;
        private String gatewayAuditProfile;
        /**
         * Null means no timeout was supplied, and build() then uses -1.
         */
        private Long userInactivityTimeout;

        /**
         * Private, so instances come only from GeneralSecurityConfig.builder().
         */
        private Builder() {
        }

        /**
         * Each setter stores its argument and returns this so calls can be chained. None of them
         * validates, so a null for a required setting is caught only later in build().
         */
        public Builder setSystemUserSource(long systemUserSource) {
            this.systemUserSource = systemUserSource;
            return this;
        }

        public Builder setSystemIdentityProvider(String systemIdentityProvider) {
            this.systemIdentityProvider = systemIdentityProvider;
            return this;
        }

        public Builder setForceIdpAuth(boolean forceIdpAuth) {
            this.forceIdpAuth = forceIdpAuth;
            return this;
        }

        public Builder setDesignerAuthStrategy(AuthenticationStrategy designerAuthStrategy) {
            this.designerAuthStrategy = designerAuthStrategy;
            return this;
        }

        public Builder setConfigPermissions(PermissionsConfig configPermissions) {
            this.configPermissions = configPermissions;
            return this;
        }

        public Builder setStatusPagePermissions(PermissionsConfig statusPagePermissions) {
            this.statusPagePermissions = statusPagePermissions;
            return this;
        }

        public Builder setHomePagePermissions(@Nullable PermissionsConfig homePagePermissions) {
            this.homePagePermissions = homePagePermissions;
            return this;
        }

        public Builder setDesignerPermissions(@Nullable PermissionsConfig designerPermissions) {
            this.designerPermissions = designerPermissions;
            return this;
        }

        public Builder setCreateProjectPermissions(@Nullable PermissionsConfig createProjectPermissions) {
            this.createProjectPermissions = createProjectPermissions;
            return this;
        }

        public Builder setDesignerRoles(String designerRoles) {
            this.designerRoles = designerRoles;
            return this;
        }

        public Builder setCreateProjectRoles(@Nullable String createProjectRoles) {
            this.createProjectRoles = createProjectRoles;
            return this;
        }

        public Builder setAllowUserAdmin(boolean allowUserAdmin) {
            this.allowUserAdmin = allowUserAdmin;
            return this;
        }

        public Builder setAllowDesignerSso(boolean allowDesignerSso) {
            this.allowDesignerSso = allowDesignerSso;
            return this;
        }

        public Builder setGatewayAuditProfile(@Nullable String gatewayAuditProfile) {
            this.gatewayAuditProfile = gatewayAuditProfile;
            return this;
        }

        /**
         * Takes a boxed Long so deserialize can pass null when the JSON key is missing.
         * fromSystemProperties passes an autoboxed primitive instead, so the -1 default never
         * applies on that path.
         */
        public Builder setUserInactivityTimeout(@Nullable Long userInactivityTimeout) {
            this.userInactivityTimeout = userInactivityTimeout;
            return this;
        }

        /**
         * Checks the seven required settings in a fixed order and throws a NullPointerException
         * naming the first one missing. For example, a builder with only systemUserSource set
         * fails on systemIdentityProvider. The create-project roles, the audit profile, and the
         * home page and create-project permissions pass through as null.
         */
        public GeneralSecurityConfig build() {
            Objects.requireNonNull(systemUserSource, "systemUserSource must be set");
            Objects.requireNonNull(systemIdentityProvider, "systemIdentityProvider must be set");
            Objects.requireNonNull(designerAuthStrategy, "designerAuthStrategy must be set");
            Objects.requireNonNull(configPermissions, "configPermissions must be set");
            Objects.requireNonNull(statusPagePermissions, "statusPagePermissions must be set");
            Objects.requireNonNull(designerPermissions, "designerPermissions must be set");
            Objects.requireNonNull(designerRoles, "designerRoles must be set");

            // systemUserSource is auto-unboxed here, which works only because it was checked
            // above. The two boxed flags become false unless set true, and the timeout falls back
            // to -1. So a builder given only the required values yields both flags false and a
            // timeout of -1.
            return new GeneralSecurityConfig(
                    systemUserSource,
                    systemIdentityProvider,
                    forceIdpAuth,
                    designerAuthStrategy,
                    configPermissions,
                    statusPagePermissions,
                    homePagePermissions,
                    designerPermissions,
                    createProjectPermissions,
                    designerRoles,
                    createProjectRoles,
                    Boolean.TRUE.equals(allowUserAdmin),
                    Boolean.TRUE.equals(allowDesignerSso),
                    gatewayAuditProfile,
                    Optional.ofNullable(userInactivityTimeout).orElse(-1L)
            );
        }

    }

    /**
     * Entry point for building. Each call returns a fresh Builder with every setting unset.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Converts between GeneralSecurityConfig and a flat JSON object. PermissionsConfig values are
     * handed to the Gson context, so whatever adapter is registered for that type handles them.
     * Both directions share the key constants below, so they agree on the stored format.
     */
    public static class GsonAdapter implements JsonSerializer<GeneralSecurityConfig>, JsonDeserializer<GeneralSecurityConfig> {

        /**
         * Each key equals its field name. If a constant changes, JSON already written with the old
         * key no longer maps to that field.
         */
        private static final String SYSTEM_USER_SOURCE = "systemUserSource";
        private static final String SYSTEM_IDENTITY_PROVIDER = "systemIdentityProvider";
        private static final String FORCE_IDP_AUTH = "forceIdpAuth";
        private static final String DESIGNER_AUTH_STRATEGY = "designerAuthStrategy";
        private static final String CONFIG_PERMISSIONS = "configPermissions";
        private static final String STATUS_PAGE_PERMISSIONS = "statusPagePermissions";
        private static final String HOME_PAGE_PERMISSIONS = "homePagePermissions";
        private static final String DESIGNER_PERMISSIONS = "designerPermissions";
        private static final String CREATE_PROJECT_PERMISSIONS = "createProjectPermissions";
        private static final String DESIGNER_ROLES = "designerRoles";
        private static final String CREATE_PROJECT_ROLES = "createProjectRoles";
        private static final String ALLOW_USER_ADMIN = "allowUserAdmin";
        private static final String ALLOW_DESIGNER_SSO = "allowDesignerSso";
        private static final String GATEWAY_AUDIT_PROFILE = "gatewayAuditProfile";
        private static final String USER_INACTIVITY_TIMEOUT = "userInactivityTimeout";

        /**
         * Reads required keys directly and optional keys only after a has() check. Everything then
         * goes through the builder, so build() applies the same null checks and defaults as for
         * any other caller.
         */
        @Override
        public GeneralSecurityConfig deserialize(JsonElement jsonElement,
                                                 Type type,
                                                 JsonDeserializationContext jsonDeserializationContext) {

            // Assumes the top-level element is a JSON object holding all the keys below.
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // Read without a has() check, so this key and the other unguarded ones (identity
            // provider, designer auth strategy, designer roles) are effectively required. A
            // missing key fails here, before build() is reached.
            long systemUserSource = jsonObject.get(SYSTEM_USER_SOURCE).getAsLong();
            String systemIdentityProvider = jsonObject.get(SYSTEM_IDENTITY_PROVIDER).getAsString();
            // A missing key gives false, and the has() check keeps get() from being called on an
            // absent key. allowUserAdmin and allowDesignerSso below follow the same rule.
            boolean forceIdpAuth = jsonObject.has(FORCE_IDP_AUTH) && jsonObject.get(FORCE_IDP_AUTH).getAsBoolean();
            // serialize writes the strategy with name(), and AuthenticationStrategy.parse turns
            // that string back into the enum, so the two must agree for a round trip to work.
            AuthenticationStrategy designerAuthStrategy =
                    AuthenticationStrategy.parse(jsonObject.get(DESIGNER_AUTH_STRATEGY).getAsString());
            // Required but not checked here. A null produced for this or the other required
            // permissions is rejected later by build().
            PermissionsConfig configPermissions = jsonDeserializationContext.deserialize(
                    jsonObject.get(CONFIG_PERMISSIONS),
                    PermissionsConfig.class
            );
            PermissionsConfig statusPagePermissions = jsonDeserializationContext.deserialize(
                    jsonObject.get(STATUS_PAGE_PERMISSIONS),
                    PermissionsConfig.class
            );
            // Stays null when the key is absent, matching serialize, which omits the key for an
            // empty Optional. The create-project permissions and roles and the audit profile
            // follow the same pattern.
            PermissionsConfig homePagePermissions = null;
            if (jsonObject.has(HOME_PAGE_PERMISSIONS)) {
                homePagePermissions = jsonDeserializationContext.deserialize(
                        jsonObject.get(HOME_PAGE_PERMISSIONS),
                        PermissionsConfig.class
                );
            }
            PermissionsConfig designerPermissions = jsonDeserializationContext.deserialize(
                    jsonObject.get(DESIGNER_PERMISSIONS),
                    PermissionsConfig.class
            );
            PermissionsConfig createProjectPermissions = null;
            if (jsonObject.has(CREATE_PROJECT_PERMISSIONS)) {
                createProjectPermissions = jsonDeserializationContext.deserialize(
                        jsonObject.get(CREATE_PROJECT_PERMISSIONS),
                        PermissionsConfig.class
                );
            }
            String designerRoles = jsonObject.get(DESIGNER_ROLES).getAsString();
            String createProjectRoles = null;
            if (jsonObject.has(CREATE_PROJECT_ROLES)) {
                createProjectRoles = jsonObject.get(CREATE_PROJECT_ROLES).getAsString();
            }
            boolean allowUserAdmin = jsonObject.has(ALLOW_USER_ADMIN) && jsonObject.get(ALLOW_USER_ADMIN).getAsBoolean();
            boolean allowDesignerSso =
                    jsonObject.has(ALLOW_DESIGNER_SSO) && jsonObject.get(ALLOW_DESIGNER_SSO).getAsBoolean();
            String gatewayAuditProfile = null;
            if (jsonObject.has(GATEWAY_AUDIT_PROFILE)) {
                gatewayAuditProfile = jsonObject.get(GATEWAY_AUDIT_PROFILE).getAsString();
            }
            // Boxed so an absent key reaches the builder as null and build() turns it into -1. An
            // explicit -1 in the JSON gives the same result, so the two cases can't be told apart
            // afterwards.
            Long userInactivityTimeout = null;
            if (jsonObject.has(USER_INACTIVITY_TIMEOUT)) {
                userInactivityTimeout = jsonObject.get(USER_INACTIVITY_TIMEOUT).getAsLong();
            }

            // Passing through the builder means a deserialized config meets exactly the same
            // invariants as one built in code.
            return GeneralSecurityConfig.builder()
                    .setSystemUserSource(systemUserSource)
                    .setSystemIdentityProvider(systemIdentityProvider)
                    .setForceIdpAuth(forceIdpAuth)
                    .setDesignerAuthStrategy(designerAuthStrategy)
                    .setConfigPermissions(configPermissions)
                    .setStatusPagePermissions(statusPagePermissions)
                    .setHomePagePermissions(homePagePermissions)
                    .setDesignerPermissions(designerPermissions)
                    .setCreateProjectPermissions(createProjectPermissions)
                    .setDesignerRoles(designerRoles)
                    .setCreateProjectRoles(createProjectRoles)
                    .setAllowUserAdmin(allowUserAdmin)
                    .setAllowDesignerSso(allowDesignerSso)
                    .setGatewayAuditProfile(gatewayAuditProfile)
                    .setUserInactivityTimeout(userInactivityTimeout)
                    .build();
        }

        /**
         * Writes every non-optional field, including both flags and the timeout, and adds optional
         * keys only when present. The result has the shape deserialize expects. For example, a
         * config with no audit profile produces no gatewayAuditProfile key and reads back with an
         * empty Optional.
         */
        @Override
        public JsonElement serialize(GeneralSecurityConfig generalSecurityConfig,
                                     Type type,
                                     JsonSerializationContext jsonSerializationContext) {

            long systemUserSource = generalSecurityConfig.getSystemUserSource();
            String systemIdentityProvider = generalSecurityConfig.getSystemIdentityProvider();
            boolean forceIdpAuth = generalSecurityConfig.isForceIdpAuth();
            AuthenticationStrategy designerAuthStrategy = generalSecurityConfig.getDesignerAuthStrategy();
            PermissionsConfig configPermissions = generalSecurityConfig.getConfigPermissions();
            PermissionsConfig statusPagePermissions = generalSecurityConfig.getStatusPagePermissions();
            Optional<PermissionsConfig> optHomePagePermissions = generalSecurityConfig.getHomePagePermissions();
            PermissionsConfig designerPermissions = generalSecurityConfig.getDesignerPermissions();
            Optional<PermissionsConfig> optCreateProjectPermissions = generalSecurityConfig.getCreateProjectPermissions();
            String designerRoles = generalSecurityConfig.getDesignerRoles();
            Optional<String> optCreateProjectRoles = generalSecurityConfig.getCreateProjectRoles();
            boolean allowUserAdmin = generalSecurityConfig.isAllowUserAdmin();
            boolean allowDesignerSso = generalSecurityConfig.isAllowDesignerSso();
            Optional<String> optGatewayAuditProfile = generalSecurityConfig.getGatewayAuditProfile();
            long userInactivityTimeout = generalSecurityConfig.getUserInactivityTimeout();

            // A fresh object is built on each call. The serialization context is used only for the
            // nested permissions values.
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty(SYSTEM_USER_SOURCE, systemUserSource);
            jsonObject.addProperty(SYSTEM_IDENTITY_PROVIDER, systemIdentityProvider);
            jsonObject.addProperty(FORCE_IDP_AUTH, forceIdpAuth);
            // Stored by enum constant name, which deserialize parses back.
            jsonObject.addProperty(DESIGNER_AUTH_STRATEGY, designerAuthStrategy.name());
            jsonObject.add(CONFIG_PERMISSIONS, jsonSerializationContext.serialize(configPermissions, PermissionsConfig.class));
            jsonObject.add(STATUS_PAGE_PERMISSIONS, jsonSerializationContext.serialize(statusPagePermissions, PermissionsConfig.class));
            // An absent Optional leaves the key out entirely rather than writing JSON null, which
            // keeps it in step with the has() checks in deserialize.
            optHomePagePermissions.ifPresent(homePagePermissions -> {
                jsonObject.add(HOME_PAGE_PERMISSIONS, jsonSerializationContext.serialize(homePagePermissions, PermissionsConfig.class));
            });
            jsonObject.add(DESIGNER_PERMISSIONS, jsonSerializationContext.serialize(designerPermissions, PermissionsConfig.class));
            optCreateProjectPermissions.ifPresent(createProjectPermissions -> {
                jsonObject.add(CREATE_PROJECT_PERMISSIONS, jsonSerializationContext.serialize(createProjectPermissions, PermissionsConfig.class));
            });
            jsonObject.addProperty(DESIGNER_ROLES, designerRoles);
            optCreateProjectRoles.ifPresent(createProjectRoles -> {
                jsonObject.addProperty(CREATE_PROJECT_ROLES, createProjectRoles);
            });
            // Flags are always written, even when false, so the JSON never depends on
            // deserialize's missing-means-false rule for output from this adapter.
            jsonObject.addProperty(ALLOW_USER_ADMIN, allowUserAdmin);
            jsonObject.addProperty(ALLOW_DESIGNER_SSO, allowDesignerSso);
            optGatewayAuditProfile.ifPresent(gatewayAuditProfile -> {
                jsonObject.addProperty(GATEWAY_AUDIT_PROFILE, gatewayAuditProfile);
            });
            // Always written. A config built without a timeout carries -1, and deserialize reads
            // that back as -1.
            jsonObject.addProperty(USER_INACTIVITY_TIMEOUT, userInactivityTimeout);

            return jsonObject;
        }
    }

    /**
     * Reads each property from the record and passes it through the builder, so the same
     * required-field checks apply. A null string or permissions value for a required setting makes
     * build() throw.
     */
    public static GeneralSecurityConfig fromSystemProperties(SystemPropertiesRecord systemPropertiesRecord) {

        // Record property names differ from field names here, as with designerRoles under
        // DesignerRoleName. saveToSystemProperties must use the same property for each field, or
        // values would not survive a save and reload.
        long systemUserSource = systemPropertiesRecord.getLong(SystemAuthProfileId);
        String systemIdentityProvider = systemPropertiesRecord.getString(SystemIdentityProvider);
        boolean forceIdpAuth = systemPropertiesRecord.getBoolean(ForceIdpAuth);
        AuthenticationStrategy designerAuthStrategy = systemPropertiesRecord.getEnum(DesignerAuthStrategy);
        PermissionsConfig configPermissions = systemPropertiesRecord.getConfigPermissions();
        PermissionsConfig statusPagePermissions = systemPropertiesRecord.getStatusPagePermissions();
        // Nullable settings are handed to the builder as returned, so a null here becomes an empty
        // Optional on the config.
        PermissionsConfig homePagePermissions = systemPropertiesRecord.getHomePagePermissions();
        PermissionsConfig designerPermissions = systemPropertiesRecord.getDesignerPermissions();
        PermissionsConfig createProjectPermissions = systemPropertiesRecord.getCreateProjectPermissions();
        String designerRoles = systemPropertiesRecord.getString(DesignerRoleName);
        String createProjectRoles = systemPropertiesRecord.getString(CreateProjectRoleName);
        boolean allowUserAdmin = systemPropertiesRecord.getBoolean(AllowUserAdmin);
        boolean allowDesignerSso = systemPropertiesRecord.getBoolean(AllowDesignerSSO);
        String gatewayAuditProfile = systemPropertiesRecord.getString(GatewayAuditProfile);
        // Read as a primitive long, so the builder's -1 fallback is never used on this path.
        long userInactivityTimeout = systemPropertiesRecord.getLong(UserInactivityTimeout);

        return GeneralSecurityConfig.builder()
                .setSystemUserSource(systemUserSource)
                .setSystemIdentityProvider(systemIdentityProvider)
                .setForceIdpAuth(forceIdpAuth)
                .setDesignerAuthStrategy(designerAuthStrategy)
                .setConfigPermissions(configPermissions)
                .setStatusPagePermissions(statusPagePermissions)
                .setHomePagePermissions(homePagePermissions)
                .setDesignerPermissions(designerPermissions)
                .setCreateProjectPermissions(createProjectPermissions)
                .setDesignerRoles(designerRoles)
                .setCreateProjectRoles(createProjectRoles)
                .setAllowUserAdmin(allowUserAdmin)
                .setAllowDesignerSso(allowDesignerSso)
                .setGatewayAuditProfile(gatewayAuditProfile)
                .setUserInactivityTimeout(userInactivityTimeout)
                .build();
    }

    /**
     * Writes each field back to its record property, as the inverse of fromSystemProperties.
     * Absent optional values are replaced by defaults before writing. As a result, a config with
     * an empty Optional saves the default and reloads with that default present rather than empty.
     */
    public void saveToSystemProperties(SystemPropertiesRecord systemPropertiesRecord) {
        long systemUserSource = getSystemUserSource();
        String systemIdentityProvider = getSystemIdentityProvider();
        boolean forceIdpAuth = isForceIdpAuth();
        AuthenticationStrategy designerAuthStrategy = getDesignerAuthStrategy();
        PermissionsConfig configPermissions = getConfigPermissions();
        PermissionsConfig statusPagePermissions = getStatusPagePermissions();
        // Empty permissions are stored as PermissionsConfig.DEFAULT rather than null. The
        // create-project permissions below follow the same rule.
        PermissionsConfig homePagePermissions = getHomePagePermissions().orElse(PermissionsConfig.DEFAULT);
        PermissionsConfig designerPermissions = getDesignerPermissions();
        PermissionsConfig createProjectPermissions = getCreateProjectPermissions().orElse(PermissionsConfig.DEFAULT);
        String designerRoles = getDesignerRoles();
        // orElseGet calls the property's getDefault only when no create-project roles are set. The
        // audit profile below uses the same fallback.
        String createProjectRoles = getCreateProjectRoles().orElseGet(CreateProjectRoleName::getDefault);
        boolean allowUserAdmin = isAllowUserAdmin();
        boolean allowDesignerSso = isAllowDesignerSso();
        String gatewayAuditProfile = getGatewayAuditProfile().orElseGet(GatewayAuditProfile::getDefault);
        long userInactivityTimeout = getUserInactivityTimeout();

        // Uses the same record properties that fromSystemProperties reads, field for field.
        systemPropertiesRecord.setLong(SystemAuthProfileId, systemUserSource);
        systemPropertiesRecord.setString(SystemIdentityProvider, systemIdentityProvider);
        systemPropertiesRecord.setBoolean(ForceIdpAuth, forceIdpAuth);
        systemPropertiesRecord.setEnum(DesignerAuthStrategy, designerAuthStrategy);
        systemPropertiesRecord.setConfigPermissions(configPermissions);
        systemPropertiesRecord.setStatusPagePermissions(statusPagePermissions);
        systemPropertiesRecord.setHomePagePermissions(homePagePermissions);
        systemPropertiesRecord.setDesignerPermissions(designerPermissions);
        systemPropertiesRecord.setCreateProjectPermissions(createProjectPermissions);
        systemPropertiesRecord.setString(DesignerRoleName, designerRoles);
        systemPropertiesRecord.setString(CreateProjectRoleName, createProjectRoles);
        systemPropertiesRecord.setBoolean(AllowUserAdmin, allowUserAdmin);
        systemPropertiesRecord.setBoolean(AllowDesignerSSO, allowDesignerSso);
        systemPropertiesRecord.setString(GatewayAuditProfile, gatewayAuditProfile);
        // A -1 produced by build() for a missing timeout is stored unchanged and read back as -1.
        systemPropertiesRecord.setLong(UserInactivityTimeout, userInactivityTimeout);
    }

}
