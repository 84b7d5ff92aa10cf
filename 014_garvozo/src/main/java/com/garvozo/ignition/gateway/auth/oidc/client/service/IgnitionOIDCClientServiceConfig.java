package com.garvozo.ignition.gateway.auth.oidc.client.service;

import com.google.common.collect.ImmutableSet;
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
import java.util.Objects;
import java.util.Optional;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A config POJO representing the configuration for an OIDC client service.
 */
public class IgnitionOIDCClientServiceConfig {

    /**
     * Applied both by the builder and by deserialization when the key is absent, so a config built
     * in code and one read from older JSON start from the same value.
     */
    private static final long DEFAULT_SESSION_INACTIVITY_TIMEOUT = 30L;

    /**
     * A zero session and remember-me expiration is the default in both the builder and the
     * deserializer; any change here moves both at once.
     */
    private static final long DEFAULT_SESSION_EXP = 0L;
    private static final long DEFAULT_REMEMBER_ME_EXP = 0L;

    /**
     * Registering the adapter for this class makes fromJson and toJsonTree go through GsonAdapter
     * rather than reflective field mapping, so the JSON key names are the adapter's constants, not
     * the field names.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(IgnitionOIDCClientServiceConfig.class, new GsonAdapter())
            .create();

    /**
     * Records the format of the stored JSON; configs built in code get CURRENT_VERSION, while JSON
     * with no version key reads as 0.
     */
    private final int version;
    private final String userSource;
    /**
     * Null means no explicit set was given, which is kept distinct from an empty set: an empty set
     * is written as an empty array and read back as empty, while null omits the key entirely.
     */
    private final ImmutableSet<String> authMethods;
    private final String defaultAuthMethod;
    private final boolean badgeSecret;
    private final long sessionInactivityTimeout;
    private final long sessionExp;
    private final long rememberMeExp;

    /**
     * New builders stamp this value, so every freshly built and serialized config carries version
     * 1.
     */
    private static final int CURRENT_VERSION = 1;

    private IgnitionOIDCClientServiceConfig(int version,
                                            @Nonnull String userSource,
                                            @Nullable ImmutableSet<String> authMethods,
                                            @Nullable String defaultAuthMethod,
                                            boolean badgeSecret,
                                            long sessionInactivityTimeout,
                                            long sessionExp,
                                            long rememberMeExp) {
        this.version = version;
        this.userSource = userSource;
        this.authMethods = authMethods;
        this.defaultAuthMethod = defaultAuthMethod;
        this.badgeSecret = badgeSecret;
        this.sessionInactivityTimeout = sessionInactivityTimeout;
        this.sessionExp = sessionExp;
        this.rememberMeExp = rememberMeExp;
    }

    /**
     * Creates a new {@code IgnitionOIDCClientServiceConfig} from the
     * given JSON object.
     * @param jsonElement the JSON object
     * @return the new config
     */
    @Nonnull
    public static IgnitionOIDCClientServiceConfig fromJson(@Nonnull final JsonElement jsonElement) {
        // Throws if the element is not a JSON object or lacks userSource, because the adapter
        // reads that key unconditionally.
        return GSON.fromJson(jsonElement, IgnitionOIDCClientServiceConfig.class);
    }

    /**
     * Creates a JSON tree representing this config object. This representation
     * can later be used to recreate another instance of this config by
     * passing the same object to {@link #fromJson(JsonElement)}.
     * @return the JSON representation of this config
     */
    @Nonnull
    public JsonElement toJsonTree() {
        // The output always contains version, userSource, badgeSecret and the three time values;
        // authMethods and defaultAuthMethod appear only when present, so a round trip keeps null
        // as null.
        return GSON.toJsonTree(this, IgnitionOIDCClientServiceConfig.class);
    }

    public int getVersion() {
        return version;
    }

    /**
     * Gets the name of the user source to which this OIDC provider is attached.
     * @return the name of the user source
     */
    @Nonnull
    public String getUserSource() {
        return userSource;
    }

    /**
     * Gets the set of authentication method reference values that will be
     * used when authenticating with this OIDC provider, if an explicit
     * set is provided.
     * @return the authentication method values, if any were specified
     */
    @Nonnull
    public Optional<ImmutableSet<String>> getAuthMethods() {
        return Optional.ofNullable(authMethods);
    }

    /**
     * Gets the authentication method that should be used by default for
     * logging in while using this OIDC provider.
     * @return the default authentication method id, if one was specified
     */
    @Nonnull
    public Optional<String> getDefaultAuthMethod() {
        return Optional.ofNullable(defaultAuthMethod);
    }

    /**
     * Gets whether authentication via this OIDC provider requires a badge
     * secret.
     * @return true if authentication via this OIDC provider should require a
     *         badge secret in order to authenticate, otherwise false
     */
    public boolean isBadgeSecret() {
        return badgeSecret;
    }

    /**
     * Gets the amount of time that the Ignition session will remain valid
     * before the gateway logs the user out due to inactivity.
     * @return the amount of time that the session will remain valid while inactive
     */
    public long getSessionInactivityTimeout() {
        return sessionInactivityTimeout;
    }

    /**
     * Gets the amount of time that the Ignition session will remain valid
     * before the gateway logs the user out.
     * @return the amount of time that the session will remain valid
     */
    public long getSessionExp() {
        return sessionExp;
    }

    /**
     * Gets the amount of time that the user will remain logged into Ignition
     * after using the "remember me" functionality on the login page.
     * @return the amount of time that the session will remain valid after
     *         using the "remember me" login option
     */
    public long getRememberMeExp() {
        return rememberMeExp;
    }

    /**
     * Creates a builder for creating new {@code IgnitionOIDCClientServiceConfig}
     * instances.
     * @return the new builder
     */
    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder that creates new {@code IgnitionOIDCClientServiceConfig}
     * instances. Defaults are assigned when possible.
     */
    public static class Builder {

        private int version;
        private String userSource;
        private ImmutableSet<String> authMethods;
        private String defaultAuthMethod;
        private boolean badgeSecret;

        private long sessionInactivityTimeout;
        private long sessionExp;
        private long rememberMeExp;

        /**
         * Fields not set here start at Java defaults: badgeSecret false, and authMethods,
         * defaultAuthMethod and userSource null.
         */
        private Builder() {
            this.version = CURRENT_VERSION;
            this.sessionInactivityTimeout = DEFAULT_SESSION_INACTIVITY_TIMEOUT;
            this.sessionExp = DEFAULT_SESSION_EXP;
            this.rememberMeExp = DEFAULT_REMEMBER_ME_EXP;
        }

        @Nonnull
        public Builder version(int version) {
            this.version = version;
            return this;
        }

        @Nonnull
        public Builder userSource(@Nonnull final String userSource) {
            this.userSource = userSource;
            return this;
        }

        @Nonnull
        public Builder authMethods(@Nullable final ImmutableSet<String> authMethods) {
            this.authMethods = authMethods;
            return this;
        }

        @Nonnull
        public Builder defaultAuthMethod(@Nullable final String defaultAuthMethod) {
            this.defaultAuthMethod = defaultAuthMethod;
            return this;
        }

        @Nonnull
        public Builder badgeSecret(boolean badgeSecret) {
            this.badgeSecret = badgeSecret;
            return this;
        }

        @Nonnull
        public Builder sessionInactivityTimeout(long sessionInactivityTimeout) {
            this.sessionInactivityTimeout = sessionInactivityTimeout;
            return this;
        }

        @Nonnull
        public Builder sessionExp(long sessionExp) {
            this.sessionExp = sessionExp;
            return this;
        }

        @Nonnull
        public Builder rememberMeExp(long rememberMeExp) {
            this.rememberMeExp = rememberMeExp;
            return this;
        }

        @Nonnull
        public IgnitionOIDCClientServiceConfig build() {
            // userSource is the only required value; build fails fast here instead of producing a
            // config whose @Nonnull getter returns null.
            Objects.requireNonNull(userSource, "User source cannot be null");
            return new IgnitionOIDCClientServiceConfig(version, userSource, authMethods, defaultAuthMethod, badgeSecret,
                    sessionInactivityTimeout, sessionExp, rememberMeExp);
        }
    }

    /**
     * This class serves as type adapter between the
     * {@link IgnitionOIDCClientServiceConfig} class and being able to parse
     * from and create JSON representations.
     */
    public static class GsonAdapter implements JsonDeserializer<IgnitionOIDCClientServiceConfig>,
            JsonSerializer<IgnitionOIDCClientServiceConfig> {

        private static final String VERSION_KEY = "version";
        private static final String USER_SOURCE_KEY = "userSource";
        private static final String AUTH_METHODS_KEY = "authMethods";
        private static final String DEFAULT_AUTH_METHOD_KEY = "defaultAuthMethod";
        private static final String BADGE_SECRET_KEY = "badgeSecret";
        private static final String SESSION_INACTIVITY_TIMEOUT = "sessionInactivityTimeout";
        private static final String SESSION_EXP = "sessionExp";
        private static final String REMEMBER_ME_EXP = "rememberMeExp";

        @Override
        public IgnitionOIDCClientServiceConfig deserialize(JsonElement jsonElement,
                                                           Type type,
                                                           JsonDeserializationContext jsonDeserializationContext) {
            final JsonObject jsonObject = jsonElement.getAsJsonObject();

            // A missing version key means JSON written before versioning, so it reads as 0 rather
            // than CURRENT_VERSION; callers can use this to detect older stored configs.
            final int version = jsonObject.has(VERSION_KEY) ?
                    jsonObject.get(VERSION_KEY).getAsInt() : 0;

            // No has() check: a missing key makes get return null and getAsString throw, so JSON
            // without userSource cannot be read.
            final String userSource = jsonObject.get(USER_SOURCE_KEY).getAsString();

            final ImmutableSet<String> authMethods;

            if (jsonObject.has(AUTH_METHODS_KEY)) {
                // Duplicate entries in the array collapse into one in the set, and element order
                // is kept as first seen; a non-string element makes getAsString throw.
                authMethods = StreamSupport.stream(jsonObject.getAsJsonArray(AUTH_METHODS_KEY).spliterator(), false)
                        .map(JsonElement::getAsString)
                        .collect(ImmutableSet.toImmutableSet());
            } else {
                authMethods = null;
            }

            final String defaultAuthMethod;

            if (jsonObject.has(DEFAULT_AUTH_METHOD_KEY)) {
                defaultAuthMethod = jsonObject.get(DEFAULT_AUTH_METHOD_KEY).getAsString();
            } else {
                defaultAuthMethod = null;
            }

            // Absence is treated as false, matching the builder's default, so older JSON without
            // this key never requires a badge secret.
            final boolean badgeSecret = jsonObject.has(BADGE_SECRET_KEY) &&
                    jsonObject.get(BADGE_SECRET_KEY).getAsBoolean();

            final long sessionInactivityTimeout;

            if (jsonObject.has(SESSION_INACTIVITY_TIMEOUT)) {
                sessionInactivityTimeout = jsonObject.get(SESSION_INACTIVITY_TIMEOUT).getAsLong();
            } else {
                sessionInactivityTimeout = DEFAULT_SESSION_INACTIVITY_TIMEOUT;
            }

            final long sessionExp;

            if (jsonObject.has(SESSION_EXP)) {
                sessionExp = jsonObject.get(SESSION_EXP).getAsLong();
            } else {
                sessionExp = DEFAULT_SESSION_EXP;
            }

            final long rememberMeExp;

            if (jsonObject.has(REMEMBER_ME_EXP)) {
                rememberMeExp = jsonObject.get(REMEMBER_ME_EXP).getAsLong();
            } else {
                rememberMeExp = DEFAULT_REMEMBER_ME_EXP;
            }

            // Built through the builder so the non-null userSource check in build applies to
            // parsed JSON as well.
            return IgnitionOIDCClientServiceConfig.builder()
                    .userSource(userSource)
                    .version(version)
                    .authMethods(authMethods)
                    .defaultAuthMethod(defaultAuthMethod)
                    .badgeSecret(badgeSecret)
                    .sessionInactivityTimeout(sessionInactivityTimeout)
                    .sessionExp(sessionExp)
                    .rememberMeExp(rememberMeExp)
                    .build();
        }

        @Override
        public JsonElement serialize(IgnitionOIDCClientServiceConfig config,
                                     Type type,
                                     JsonSerializationContext context) {
            final int version = config.getVersion();
            final String userSource = config.getUserSource();
            final Optional<ImmutableSet<String>> optionalAuthMethods = config.getAuthMethods();
            final Optional<String> optionalDefaultAuthMethod = config.getDefaultAuthMethod();
            final boolean badgeSecret = config.isBadgeSecret();
            final long sessionInactivityTimeout = config.getSessionInactivityTimeout();
            final long sessionExp = config.getSessionExp();
            final long rememberMeExp = config.getRememberMeExp();

            final JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(VERSION_KEY, version);
            jsonObject.addProperty(USER_SOURCE_KEY, userSource);
            // The three-argument collect is the mutable-reduction form: JsonArray::new creates
            // each container, add appends one string, and addAll merges partial arrays if the
            // stream were split.
            optionalAuthMethods.map(amr -> amr.stream()
                            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll))
                    .ifPresent(jsonArray -> jsonObject.add(AUTH_METHODS_KEY, jsonArray));
            optionalDefaultAuthMethod.ifPresent(defaultPrimaryAuthMethod ->
                    jsonObject.addProperty(DEFAULT_AUTH_METHOD_KEY, defaultPrimaryAuthMethod));
            jsonObject.addProperty(BADGE_SECRET_KEY, badgeSecret);
            jsonObject.addProperty(SESSION_INACTIVITY_TIMEOUT, sessionInactivityTimeout);
            jsonObject.addProperty(SESSION_EXP, sessionExp);
            jsonObject.addProperty(REMEMBER_ME_EXP, rememberMeExp);
            return jsonObject;
        }
    }
}
