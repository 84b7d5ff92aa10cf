/*
 * Holds the internal identity provider's settings as an immutable record built through Builder,
 * whose defaults also feed the JSON schema and the readers. GsonAdapter reads and writes the
 * current JSON form. MigrationGsonAdapter extends it to accept the older form as well, resolving
 * user source ids through an upgrade context and turning legacy method ids into
 * AuthenticationMethodConfig entries. Both readers end in builder().build(), so the compact
 * constructor's null checks hold for every config they produce. getJsonSchema describes the same
 * five keys, and customizeGson registers the adapters that reading and writing rely on.
 */
package com.garvozo.ignition.gateway.auth.idp.internal;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodConfig;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodRegistry;
import com.garvozo.ignition.gateway.auth.authn.methods.badge.BadgeAuthenticationMethodConfig;
import com.garvozo.ignition.gateway.auth.authn.methods.badge.BadgeAuthenticationMethodType;
import com.garvozo.ignition.gateway.auth.authn.methods.basic.BasicAuthenticationMethodType;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderUpgradeContext;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import static com.garvozo.ignition.gateway.auth.config.ConfigUtils.readProperty;
import static com.garvozo.ignition.gateway.auth.config.ConfigUtils.readRequiredProperty;
import static com.garvozo.ignition.gateway.auth.config.ConfigUtils.toImmutableList;
import static com.garvozo.ignition.gateway.auth.config.ConfigUtils.toJsonArray;

/**
 * Settings of the gateway's own (internal) identity provider: the user source its users log in
 * against, the ways they may log in, and how long its sessions last.
 *
 * @param userSource name of the user source that authenticates this provider's users
 * @param authMethods the authentication methods offered on the login page, in order; the first
 *     is the default
 * @param sessionInactivityTimeout minutes a provider session may stay idle before it ends
 * @param sessionExp minutes a provider session may last at most; zero or less means no limit
 * @param rememberMeExp hours a "remember me" login is kept; zero or less turns remember-me off
 */
public record InternalIdentityProviderConfig(
    String userSource,
    ImmutableList<AuthenticationMethodConfig> authMethods,
    long sessionInactivityTimeout,
    long sessionExp,
    long rememberMeExp
) {

    /**
     * Builder, both readers and the schema share these defaults, so a change here moves all four
     * together.
     */
    static final long DEFAULT_SESSION_INACTIVITY_TIMEOUT = 30L;
    static final long DEFAULT_SESSION_EXP = 0L;
    static final long DEFAULT_REMEMBER_ME_EXP = 0L;

    /**
     * A new provider offers username and password login.
     */
    static final ImmutableList<AuthenticationMethodConfig> DEFAULT_AUTH_METHODS = ImmutableList.of(
        new AuthenticationMethodConfig(BasicAuthenticationMethodType.TYPE_ID, new JsonObject())
    );

    /**
     * Builder and both readers end here, so a null user source or method list always fails with
     * NullPointerException.
     */
    public InternalIdentityProviderConfig {
        Objects.requireNonNull(userSource, "userSource cannot be null");
        authMethods = ImmutableList.copyOf(Objects.requireNonNull(authMethods, "authMethods cannot be null"));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from an existing config, so a caller can change one value and rebuild.
     */
    public static Builder builder(InternalIdentityProviderConfig config) {
        return new Builder()
            .setUserSource(config.userSource())
            .setAuthMethods(config.authMethods())
            .setSessionInactivityTimeout(config.sessionInactivityTimeout())
            .setSessionExp(config.sessionExp())
            .setRememberMeExp(config.rememberMeExp());
    }

    public static class Builder {

        private String userSource;
        /**
         * Unset fields keep these defaults; userSource has none, so build fails until it is set.
         */
        private ImmutableList<AuthenticationMethodConfig> authMethods = DEFAULT_AUTH_METHODS;
        private long sessionInactivityTimeout = DEFAULT_SESSION_INACTIVITY_TIMEOUT;
        private long sessionExp = DEFAULT_SESSION_EXP;
        private long rememberMeExp = DEFAULT_REMEMBER_ME_EXP;

        private Builder() {
        }

        public Builder setUserSource(String userSource) {
            this.userSource = userSource;
            return this;
        }

        public Builder setAuthMethods(ImmutableList<AuthenticationMethodConfig> authMethods) {
            this.authMethods = authMethods;
            return this;
        }

        public Builder setSessionInactivityTimeout(long sessionInactivityTimeout) {
            this.sessionInactivityTimeout = sessionInactivityTimeout;
            return this;
        }

        public Builder setSessionExp(long sessionExp) {
            this.sessionExp = sessionExp;
            return this;
        }

        public Builder setRememberMeExp(long rememberMeExp) {
            this.rememberMeExp = rememberMeExp;
            return this;
        }

        /**
         * @throws NullPointerException if no user source was set
         */
        public InternalIdentityProviderConfig build() {
            return new InternalIdentityProviderConfig(
                userSource,
                authMethods,
                sessionInactivityTimeout,
                sessionExp,
                rememberMeExp
            );
        }
    }

    /**
     * Reads and writes the current property names. The user source and the auth methods are
     * required; a missing timeout takes its default.
     */
    public static class GsonAdapter implements JsonSerializer<InternalIdentityProviderConfig>,
        JsonDeserializer<InternalIdentityProviderConfig> {

        /**
         * MigrationGsonAdapter and getJsonSchema share these keys, so the written form, the read
         * form and the schema agree.
         */
        static final String USER_SOURCE = "userSource";
        static final String AUTH_METHODS = "authMethods";
        static final String SESSION_INACTIVITY_TIMEOUT = "sessionInactivityTimeout";
        static final String SESSION_EXP = "sessionExp";
        static final String REMEMBER_ME_EXP = "rememberMeExp";

        @Override
        public InternalIdentityProviderConfig deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) {
            // The list below is read through readRequiredProperty as well. Each of its elements is
            // handed to the context as an AuthenticationMethodConfig, so the adapter that
            // customizeGson registers for that type decides how a method is read.
            String userSource = readRequiredProperty(jsonElement, USER_SOURCE, JsonElement::getAsString);
            ImmutableList<AuthenticationMethodConfig> authMethods = readRequiredProperty(
                jsonElement,
                AUTH_METHODS,
                e -> toImmutableList(
                    e,
                    authMethodElement -> jsonDeserializationContext.deserialize(
                        authMethodElement,
                        AuthenticationMethodConfig.class
                    )
                )
            );

            // An absent timeout takes the shared default; for example, input with only userSource
            // and authMethods yields 30, 0 and 0.
            return builder()
                .setUserSource(userSource)
                .setAuthMethods(authMethods)
                .setSessionInactivityTimeout(readTimeout(jsonElement, SESSION_INACTIVITY_TIMEOUT, DEFAULT_SESSION_INACTIVITY_TIMEOUT))
                .setSessionExp(readTimeout(jsonElement, SESSION_EXP, DEFAULT_SESSION_EXP))
                .setRememberMeExp(readTimeout(jsonElement, REMEMBER_ME_EXP, DEFAULT_REMEMBER_ME_EXP))
                .build();
        }

        /**
         * Reads the property as a long and returns defaultValue when readProperty finds nothing.
         */
        static long readTimeout(JsonElement jsonElement, String property, long defaultValue) {
            return readProperty(jsonElement, property, JsonElement::getAsLong).orElse(defaultValue);
        }

        @Override
        public JsonElement serialize(
            InternalIdentityProviderConfig config,
            Type type,
            JsonSerializationContext jsonSerializationContext
        ) {
            // Writes all five keys every time, defaults included, so a written config never
            // depends on the reader's defaults.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(USER_SOURCE, config.userSource());
            jsonObject.add(
                AUTH_METHODS,
                toJsonArray(
                    config.authMethods(),
                    authMethod -> jsonSerializationContext.serialize(authMethod, AuthenticationMethodConfig.class)
                )
            );
            jsonObject.addProperty(SESSION_INACTIVITY_TIMEOUT, config.sessionInactivityTimeout());
            jsonObject.addProperty(SESSION_EXP, config.sessionExp());
            jsonObject.addProperty(REMEMBER_ME_EXP, config.rememberMeExp());
            return jsonObject;
        }
    }

    /**
     * Reads the settings of the older internal ("ignition") identity provider, which named its
     * login methods as a list of ids ("basic", "badge") with a default method and a separate
     * badge secret flag, and may name its user source by id. The default method comes first in
     * the new list; a missing list means username and password only. Settings already in the
     * current form are read as they are.
     */
    public static class MigrationGsonAdapter extends GsonAdapter {

        /**
         * These keys exist only in the older form; the current keys come from GsonAdapter.
         */
        private static final String USER_SOURCE_ID = "userSourceId";
        private static final String DEFAULT_AUTH_METHOD = "defaultAuthMethod";
        private static final String BADGE_SECRET = "badgeSecret";

        /**
         * Used only to turn user source ids into names.
         */
        private final IdentityProviderUpgradeContext upgradeContext;

        public MigrationGsonAdapter(IdentityProviderUpgradeContext upgradeContext) {
            this.upgradeContext = Objects.requireNonNull(upgradeContext, "upgradeContext cannot be null");
        }

        @Override
        public InternalIdentityProviderConfig deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) {
            // Read as an object, since the older keys are looked up on it directly.
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            String userSource = readUserSource(jsonObject);

            JsonElement authMethodsElement = jsonObject.get(AUTH_METHODS);
            // The list counts as legacy when it is absent, null or holds any primitive, for
            // example ["basic","badge"]; a list of objects is the current form and is read as
            // GsonAdapter reads it.
            boolean legacyAuthMethods = authMethodsElement == null
                || authMethodsElement.isJsonNull()
                || authMethodsElement.getAsJsonArray().asList().stream().anyMatch(JsonElement::isJsonPrimitive);

            ImmutableList<AuthenticationMethodConfig> authMethods;
            if (legacyAuthMethods) {
                authMethods = readLegacyAuthMethods(jsonObject);
            } else {
                authMethods = toImmutableList(
                    authMethodsElement,
                    authMethodElement -> jsonDeserializationContext.deserialize(
                        authMethodElement,
                        AuthenticationMethodConfig.class
                    )
                );
            }

            return builder()
                .setUserSource(userSource)
                .setAuthMethods(authMethods)
                .setSessionInactivityTimeout(readTimeout(jsonElement, SESSION_INACTIVITY_TIMEOUT, DEFAULT_SESSION_INACTIVITY_TIMEOUT))
                .setSessionExp(readTimeout(jsonElement, SESSION_EXP, DEFAULT_SESSION_EXP))
                .setRememberMeExp(readTimeout(jsonElement, REMEMBER_ME_EXP, DEFAULT_REMEMBER_ME_EXP))
                .build();
        }

        /**
         * The user source by name, or by id when the settings name it by id (as a number, or
         * under "userSourceId"). An id that no user source has fails the migration.
         */
        private String readUserSource(JsonObject jsonObject) {
            // A string names the source directly, while a number is taken as an id; for example,
            // {"userSource": 3} becomes the name of the user source with id 3, looked up through
            // the upgrade context.
            JsonElement userSourceElement = jsonObject.get(USER_SOURCE);
            if (userSourceElement != null && userSourceElement.isJsonPrimitive()) {
                JsonPrimitive userSourcePrimitive = userSourceElement.getAsJsonPrimitive();
                if (!userSourcePrimitive.isNumber()) {
                    return userSourcePrimitive.getAsString();
                }
                return userSourceName(userSourcePrimitive.getAsLong());
            }

            // Reached when userSource is absent or not a primitive, in which case userSourceId is
            // required.
            long userSourceId = readRequiredProperty(jsonObject, USER_SOURCE_ID, JsonElement::getAsLong);
            return userSourceName(userSourceId);
        }

        private String userSourceName(long userSourceId) {
            return upgradeContext.getUserSourceName(userSourceId)
                .orElseThrow(() -> new JsonParseException("No user source exists with id %d".formatted(userSourceId)));
        }

        private static ImmutableList<AuthenticationMethodConfig> readLegacyAuthMethods(JsonObject jsonObject) {
            // A missing badgeSecret counts as false, and a missing default method as none.
            boolean badgeSecret = readProperty(jsonObject, BADGE_SECRET, JsonElement::getAsBoolean).orElse(false);
            String defaultAuthMethod = readProperty(jsonObject, DEFAULT_AUTH_METHOD, JsonElement::getAsString).orElse(null);

            // A missing list reads as empty, so then only the default method, if any, is used.
            ImmutableList<String> legacyIds = readProperty(
                jsonObject,
                AUTH_METHODS,
                e -> toImmutableList(e, JsonElement::getAsString)
            ).orElse(ImmutableList.of());

            // Keyed by method type id and kept in insertion order, so the default method comes
            // first and putIfAbsent drops a later duplicate. For example, default "badge", list
            // ["basic","badge"] and badgeSecret true give [badge with its secret, basic].
            Map<String, AuthenticationMethodConfig> authMethods = new LinkedHashMap<>();
            if (defaultAuthMethod != null) {
                putLegacyAuthMethod(authMethods, defaultAuthMethod, badgeSecret);
            }
            legacyIds.forEach(legacyId -> putLegacyAuthMethod(authMethods, legacyId, badgeSecret));

            // Reached when neither a default method nor a list entry was given.
            if (authMethods.isEmpty()) {
                return DEFAULT_AUTH_METHODS;
            }
            return ImmutableList.copyOf(authMethods.values());
        }

        private static void putLegacyAuthMethod(
            Map<String, AuthenticationMethodConfig> authMethods,
            String legacyId,
            boolean badgeSecret
        ) {
            // Only "badge", in any letter case, maps to the badge method; every other id becomes
            // basic, for example "Basic" or "foo".
            if (BadgeAuthenticationMethodType.TYPE_ID.equalsIgnoreCase(legacyId)) {
                // Built by serializing a BadgeAuthenticationMethodConfig with this secret flag
                // through that type's own adapter, so the stored settings take the JSON shape that
                // adapter writes.
                JsonObject badgeConfig =
                    new BadgeAuthenticationMethodConfig.GsonAdapter()
                        .serialize(new BadgeAuthenticationMethodConfig(badgeSecret), BadgeAuthenticationMethodConfig.class, null)
                        .getAsJsonObject();
                authMethods.putIfAbsent(
                    BadgeAuthenticationMethodType.TYPE_ID,
                    new AuthenticationMethodConfig(BadgeAuthenticationMethodType.TYPE_ID, badgeConfig)
                );
            } else {
                authMethods.putIfAbsent(
                    BasicAuthenticationMethodType.TYPE_ID,
                    new AuthenticationMethodConfig(BasicAuthenticationMethodType.TYPE_ID, new JsonObject())
                );
            }
        }
    }

    /*
     * Schema
     */

    static {
        // Adds this class's bundle on class initialisation, before any schema is built, because
        // title and description look their text up by key.
        BundleUtil.get().addBundle(InternalIdentityProviderConfig.class);
    }

    /**
     * Keys look like "InternalIdentityProviderConfig.UserSource.Title".
     */
    private static String i18n(String property, String sub) {
        // For example, property "sessionExp" with sub "Description" gives
        // "InternalIdentityProviderConfig.SessionExp.Description"; capitalize raises only the
        // first letter.
        return BundleUtil.i18n(String.format("%s.%s.%s", InternalIdentityProviderConfig.class.getSimpleName(),
            StringUtils.capitalize(property), sub));
    }

    private static String title(String property) {
        return i18n(property, "Title");
    }

    private static String description(String property) {
        return i18n(property, "Description");
    }

    /**
     * The auth method items are the registry's schema, one variant per registered method type.
     */
    public static JsonObject getJsonSchema(AuthenticationMethodRegistry authenticationMethodRegistry) {
        // Marks userSource and authMethods required, as GsonAdapter does, and gives the three
        // timeouts the same default constants that the readers fall back on.
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)
            .property(GsonAdapter.USER_SOURCE, userSourceSchema -> userSourceSchema
                .type(JsonType.STRING)
                .title(title(GsonAdapter.USER_SOURCE))
                .description(description(GsonAdapter.USER_SOURCE))
            ).required()
            .property(GsonAdapter.AUTH_METHODS, authMethodsSchema -> authMethodsSchema
                .type(JsonType.ARRAY)
                .title(title(GsonAdapter.AUTH_METHODS))
                .description(description(GsonAdapter.AUTH_METHODS))
                .items(authenticationMethodRegistry.getJsonSchema())
            ).required()
            .property(GsonAdapter.SESSION_INACTIVITY_TIMEOUT, timeoutSchema -> timeoutSchema
                .type(JsonType.INTEGER)
                .title(title(GsonAdapter.SESSION_INACTIVITY_TIMEOUT))
                .description(description(GsonAdapter.SESSION_INACTIVITY_TIMEOUT))
                .defaultValue(DEFAULT_SESSION_INACTIVITY_TIMEOUT)
            )
            .property(GsonAdapter.SESSION_EXP, expSchema -> expSchema
                .type(JsonType.INTEGER)
                .title(title(GsonAdapter.SESSION_EXP))
                .description(description(GsonAdapter.SESSION_EXP))
                .defaultValue(DEFAULT_SESSION_EXP)
            )
            .property(GsonAdapter.REMEMBER_ME_EXP, expSchema -> expSchema
                .type(JsonType.INTEGER)
                .title(title(GsonAdapter.REMEMBER_ME_EXP))
                .description(description(GsonAdapter.REMEMBER_ME_EXP))
                .defaultValue(DEFAULT_REMEMBER_ME_EXP)
            )
            .build();
    }

    /**
     * Adds what Gson needs to read and write these settings.
     */
    public static void customizeGson(GsonBuilder gsonBuilder) {
        // Registers GsonAdapter but not the migration reader, which needs an upgrade context and
        // is not registered here; the AuthenticationMethodConfig adapter is the one both readers
        // hand each method element to.
        Objects.requireNonNull(gsonBuilder, "gsonBuilder cannot be null")
            .registerTypeAdapter(AuthenticationMethodConfig.class, new AuthenticationMethodConfig.GsonAdapter())
            .registerTypeAdapter(InternalIdentityProviderConfig.class, new GsonAdapter());
    }
}
