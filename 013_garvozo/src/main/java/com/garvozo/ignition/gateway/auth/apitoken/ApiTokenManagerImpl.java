/*
 * Keeps a name-keyed map of API tokens built from configuration resources and checks incoming
 * request headers against it. The constructor builds the extension point collection, then the
 * resource type metadata (default profile, JSON adapters, routes and profile validator), then the
 * resource handler, and finally registers the metadata with the configuration manager. Once
 * started, the handler turns each initial, added or updated resource into a ManagedApiToken
 * through createApiToken and keeps the map in step with removals. validateRequest reads the
 * header, looks the name up in that map, enforces the secure-channel flag, delegates key checking
 * to the token and, on success, returns the token's security levels plus the request's security
 * zones.
 */
package com.garvozo.ignition.gateway.auth.apitoken;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointManager;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.MDC;

public class ApiTokenManagerImpl extends AbstractLifecycle
    implements ApiTokenManager, ExtensionPointManager<ApiTokenExtensionPoint<?>> {

    /**
     * Header read by validateRequest; its value is expected as the token name, a colon, then the
     * key.
     */
    public static final String API_TOKEN_HEADER = "X-Ignition-API-Token";

    /**
     * Shared by every nested class, since they are all static or inner classes of this one.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.ApiTokenManager");

    /**
     * Registers the resource bundles of {@link ApiTokenProfileConfig} and
     * {@link BasicApiTokenSettings}.
     */
    static {
        // Runs once when the class is loaded, so both bundles are registered before any instance
        // is built or any profile is validated.
        BundleUtil.get().addBundle(ApiTokenProfileConfig.class);
        BundleUtil.get().addBundle(BasicApiTokenSettings.class);
    }

    /**
     * Public so other gateway code can reach the same metadata instance that the constructor
     * registers with the configuration manager.
     */
    public final ResourceTypeMeta<ExtensionPointConfig<ApiTokenProfileConfig, ?>> resourceTypeMeta;
    private final ExtensionPointCollection<ApiTokenExtensionPoint<?>> extensionPointCollection;
    /**
     * Built in the constructor but inactive until onStartup; its callbacks are the only writers of
     * apiTokens.
     */
    private final NamedResourceHandler<ExtensionPointConfig<ApiTokenProfileConfig, ?>> handler;

    /**
     * Keyed by resource name with at most one token per name, so a later put for the same name
     * replaces the earlier token. Written by handler callbacks and read by validateRequest, so a
     * concurrent map lets lookups run while tokens are added, replaced or removed.
     */
    private final Map<String, ManagedApiToken> apiTokens = new ConcurrentHashMap<>();

    public ApiTokenManagerImpl(GatewayContext context) {
        // Must be assigned before the metadata builder runs, because both the profile validator
        // lambda and createApiToken look token types up in this collection.
        extensionPointCollection = ImmutableExtensionPointCollection.build(
            RESOURCE_TYPE,
            context.getModuleManager(),
            new BasicApiTokenExtensionPoint()
        );
        // The default profile is built with type "basic-token", the flag true, a security level
        // built from the path Authenticated/Roles/Administrator, and 0L. Any Roles child under
        // Authenticated is later dropped by getSecurityLevels when a token is created from such a
        // profile.
        resourceTypeMeta = ResourceTypeMeta.newExtensionPointBuilder(ApiTokenProfileConfig.class)
            .extensionPointCollection(extensionPointCollection)
            .resourceType(RESOURCE_TYPE)
            .categoryNameKey("Resources.ApiToken")
            .withDefaultProfile(new ApiTokenProfileConfig(
                "basic-token",
                true,
                    SecurityLevelConfig.fromPaths(
                            StringPath.parse("Authenticated/Roles/Administrator").getParts()
                    ),
                0L
            ))
            .buildGson(builder -> builder
                .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
                .registerTypeAdapter(ApiTokenProfileConfig.class, new ApiTokenProfileConfig.GsonAdapter())
            )
            .buildRouteDelegate(routes -> routes
                .profileSchema(ApiTokenProfileConfig.getJsonSchema())
                .openApiGroupName("Ignition Platform")
                .openApiTagName("config-api-token")
            )
            .buildProfileValidator((profile, validator) -> {
                // Each check records a message keyed by the field name; the type must be non-blank
                // and must resolve to a registered extension point.
                final String type = profile.type();
                validator.requireNotBlank("type", type);
                if (extensionPointCollection.getType(type).isEmpty()) {
                    validator.addFieldMessage("type", "Token type '%s' not found".formatted(type));
                }

                // secureChannelRequired and timestamp only need to be present, whatever their
                // value.
                validator.requireNotNull("secureChannelRequired", profile.secureChannelRequired());

                // An empty list is rejected the same way as a missing one, so a saved profile
                // always names at least one level.
                var securityLevels = profile.securityLevels();
                if (securityLevels == null || securityLevels.isEmpty()) {
                    validator.addFieldMessage("securityLevels", "At least one security level is required");
                }

                validator.requireNotNull("timestamp", profile.timestamp());
            })
            .build();
        // Created after resourceTypeMeta because the handler needs it; no resources are delivered
        // until handler.startup() in onStartup.
        handler = new ApiTokenHandler(context, resourceTypeMeta);

        // Registration happens last, after the metadata is fully built.
        context.getConfigurationManager()
            .getResourceTypeMetaRegistry().register(resourceTypeMeta);
    }

    // region //////////////////////// token wrapping ///////////////////////////

    /**
     * Wraps an {@link ApiToken} for some internal state tracking.
     *
     * @see ApiTokenHandler
     */
    private static sealed abstract class ManagedApiToken implements ApiToken
        permits BrokenApiToken, ActiveApiToken {

        /**
         * Kept so validateRequest can read the profile's secureChannelRequired flag and log
         * messages can report the name and type.
         */
        private final DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource;
        /**
         * Computed once in createApiToken and reused on every successful validation, so config
         * filtering is not repeated per request.
         */
        private final ImmutableCollection<SecurityLevelConfig> securityLevels;

        private ManagedApiToken(
            DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource,
            ImmutableCollection<SecurityLevelConfig> securityLevels
        ) {
            this.decodedResource = Objects.requireNonNull(decodedResource, "decodedResource cannot be null");
            this.securityLevels = Objects.requireNonNull(securityLevels, "securityLevels cannot be null");
        }

        public DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> getDecodedResource() {
            return decodedResource;
        }

        public ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
            return securityLevels;
        }

    }

    /**
     * Tokens that are not usable for any reason (disabled, faulted or of a
     * missing type). Validating such a token throws.
     */
    private static sealed abstract class BrokenApiToken extends ManagedApiToken permits DisabledApiToken, FaultedApiToken, NoTypeApiToken {

        private BrokenApiToken(
            DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource,
            ImmutableCollection<SecurityLevelConfig> securityLevels
        ) {
            super(decodedResource, securityLevels);
        }

        /**
         * Each subclass supplies its own message, which names the token and the reason it cannot
         * be used.
         */
        abstract UnsupportedOperationException newException();

        @Override
        public boolean validate(String token) {
            // Broken tokens still sit in apiTokens, so a lookup by name finds them;
            // validateRequest catches this exception and answers with an empty result, the same as
            // for an unknown name.
            throw this.newException();
        }

    }

    private static final class DisabledApiToken extends BrokenApiToken {

        private DisabledApiToken(
            DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource,
            ImmutableCollection<SecurityLevelConfig> securityLevels
        ) {
            super(decodedResource, securityLevels);
        }

        @Override
        UnsupportedOperationException newException() {
            final DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource = this.getDecodedResource();
            final String name = decodedResource.name();
            return new UnsupportedOperationException("API Token %s is disabled".formatted(name));
        }

    }

    private static final class FaultedApiToken extends BrokenApiToken {

        /**
         * Attached as the cause of the exception thrown on validate, so the original creation
         * failure shows in the debug log of validateRequest.
         */
        private final Exception fault;

        private FaultedApiToken(
            DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource,
            ImmutableCollection<SecurityLevelConfig> securityLevels,
            Exception fault
        ) {
            super(decodedResource, securityLevels);
            this.fault = Objects.requireNonNull(fault, "fault cannot be null");
        }

        @Override
        UnsupportedOperationException newException() {
            final DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource = this.getDecodedResource();
            final String name = decodedResource.name();
            return new UnsupportedOperationException("API Token %s is faulted".formatted(name), this.fault);
        }

    }

    private static final class NoTypeApiToken extends BrokenApiToken {

        private NoTypeApiToken(
            DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource,
            ImmutableCollection<SecurityLevelConfig> securityLevels
        ) {
            super(decodedResource, securityLevels);
        }

        @Override
        UnsupportedOperationException newException() {
            final DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource = this.getDecodedResource();
            final String name = decodedResource.name();
            // The type id is read from the config, because no extension point exists to describe
            // it.
            final String type = decodedResource.config().type();
            return new UnsupportedOperationException("API Token %s has missing type %s".formatted(name, type));
        }

    }

    /**
     * A fully functional and usable API token.
     */
    private static final class ActiveApiToken extends ManagedApiToken {

        /**
         * The token produced by the extension point; checking the key is left entirely to it.
         */
        private final ApiToken apiToken;

        private ActiveApiToken(
            DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource,
            ImmutableCollection<SecurityLevelConfig> securityLevels,
            ApiToken apiToken
        ) {
            super(decodedResource, securityLevels);
            this.apiToken = Objects.requireNonNull(apiToken, "apiToken cannot be null");
        }

        @Override
        public boolean validate(String token) {
            // Returns whatever the delegate returns; any exception it throws is caught in
            // validateRequest.
            return this.apiToken.validate(token);
        }

    }

    // endregion ///////////////////// token wrapping //////////////////////////

    /**
     * Tracks API token decoded resources and translates them into
     * {@link ManagedApiToken}s for internal reference by {@link ApiTokenManagerImpl}.
     */
    private class ApiTokenHandler extends NamedResourceHandler<ExtensionPointConfig<ApiTokenProfileConfig, ?>> {

        private ApiTokenHandler(
            GatewayContext context,
            ResourceTypeMeta<ExtensionPointConfig<ApiTokenProfileConfig, ?>> meta
        ) {
            super(context, meta);
        }

        @Override
        protected boolean filter(DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> resource) {
            // Accepts every resource, including disabled ones, which createApiToken turns into
            // DisabledApiToken entries rather than leaving them out of the map.
            return true;
        }

        /**
         * Parses the provided profile's security levels, dropping SecurityZones and
         * Authenticated/Roles, and adds Authenticated if it is not configured.
         *
         * @param decodedResource token to parse for approved security levels
         * @return configured security levels assigned to the token
         */
        private static ImmutableCollection<SecurityLevelConfig> getSecurityLevels(
            DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource
        ) {
            // Example: configured levels Authenticated{Roles, X}, SecurityZones, Custom give
            // Authenticated{X}, Custom; configured levels Custom alone give Custom, Authenticated
            // with no children. The immutable set keeps insertion order and collapses equal
            // entries.
            final ImmutableCollection<SecurityLevelConfig> profileSecurityLevels =
                decodedResource.config().profile().securityLevels();
            final var securityLevelsBuilder =
                ImmutableSet.<SecurityLevelConfig>builderWithExpectedSize(profileSecurityLevels.size());

            // Stays null only if no entry matches Authenticated, which triggers the fallback
            // below; if several entries match, each is filtered and added.
            SecurityLevelConfig authenticatedSecurityLevel = null;
            for (final var profileSecurityLevel : profileSecurityLevels) {
                final String profileSecurityLevelName = profileSecurityLevel.getName();
                if (ReservedSecurityLevel.Authenticated.matches(profileSecurityLevelName)) {
                    // Authenticated/Roles cannot be granted via config

                    var authenticatedSecurityLevelChildren = profileSecurityLevel.getChildren();
                    var authenticatedSecurityLevelChildrenBuilder =
                        ImmutableSet.<SecurityLevelConfig> builderWithExpectedSize(authenticatedSecurityLevelChildren.size());
                    // Only direct children of Authenticated are checked; any other child, with its
                    // own subtree, is kept unchanged.
                    for (final var authenticatedSecurityLevelChild : authenticatedSecurityLevelChildren) {
                        if (ReservedSecurityLevel.Roles.matches(authenticatedSecurityLevelChild.getName())) {
                            LOG.warn("Security level 'Authenticated/Roles' cannot be granted via config " +
                                "and will be ignored");
                            continue;
                        }

                        authenticatedSecurityLevelChildrenBuilder.add(authenticatedSecurityLevelChild);
                    }

                    authenticatedSecurityLevelChildren = authenticatedSecurityLevelChildrenBuilder.build();
                    // A new level with the same name and description but the filtered child set
                    // replaces the configured one.
                    authenticatedSecurityLevel = new SecurityLevelConfig(profileSecurityLevel.getName(),
                            profileSecurityLevel.getDescription(), authenticatedSecurityLevelChildren);
                    securityLevelsBuilder.add(authenticatedSecurityLevel);
                } else if (ReservedSecurityLevel.SecurityZones.matches(profileSecurityLevelName)) {
                    // Dropped here because validateRequest adds a SecurityZones level built from
                    // the request itself on each successful validation.
                    LOG.warn("Security level 'SecurityZones' cannot be granted via config " +
                        "and will be ignored");
                } else {
                    securityLevelsBuilder.add(profileSecurityLevel);
                }
            }

            // Ensures every token carries Authenticated, appended last and with no children, even
            // when the config omits it.
            if (authenticatedSecurityLevel == null) {
                LOG.warn("Security level 'Authenticated' is not granted in config " +
                    "but will be granted during API token validation");
                authenticatedSecurityLevel = ReservedSecurityLevel.Authenticated.withoutChildren();
                securityLevelsBuilder.add(authenticatedSecurityLevel);
            }

            return securityLevelsBuilder.build();
        }

        /**
         * Creates an {@link ApiToken} for the provided decoded resource.
         *
         * @param decodedResource to create the new token from
         * @return constructed managed API token
         */
        private ManagedApiToken createApiToken(
            DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> decodedResource
        ) {
            // The name and type are put on the logging context so every log line written during
            // creation carries them; the finally block removes both so they do not stick to later
            // log lines on the same thread.
            final String typeId = decodedResource.config().type();
            MDC.put("api-token-name", decodedResource.name());
            MDC.put("api-token-type", typeId);
            try {
                // Computed before the enabled and type checks, so broken tokens carry the same
                // security levels an active one would.
                final ImmutableCollection<SecurityLevelConfig> securityLevels =
                    getSecurityLevels(decodedResource);
                // The disabled check comes first, so a disabled token of a missing type is
                // recorded as disabled, not as NoTypeApiToken.
                if (!decodedResource.enabled()) {
                    LOG.info("API Token is disabled");
                    return new DisabledApiToken(decodedResource, securityLevels);
                }

                final Optional<ApiTokenExtensionPoint<?>> optExtensionPoint =
                    extensionPointCollection.getType(typeId);
                if (optExtensionPoint.isEmpty()) {
                    LOG.warn("Unable to create new API Token: type does not exist");
                    return new NoTypeApiToken(decodedResource, securityLevels);
                }

                final ApiTokenExtensionPoint<?> extensionPoint = optExtensionPoint.get();
                final ApiToken apiToken;
                // A null result from create becomes a NullPointerException through requireNonNull
                // and, like any other exception from the extension point, yields a FaultedApiToken
                // instead of escaping to the handler.
                try {
                    apiToken = Objects.requireNonNull(
                        extensionPoint.create(decodedResource), "API Token cannot be null");
                } catch (Exception e) {
                    LOG.warn("Unexpected problem creating new API Token", e);
                    return new FaultedApiToken(decodedResource, securityLevels, e);
                }

                // Only this path produces a token whose validate can succeed.
                return new ActiveApiToken(decodedResource, securityLevels, apiToken);
            } finally {
                MDC.remove("api-token-name");
                MDC.remove("api-token-type");
            }
        }

        @Override
        protected void onInitialResources(List<DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>>> decodedResources) {
            // Every initial resource gets a map entry, even a broken one, so each configured name
            // is present after startup.
            for (final var decodedResource : decodedResources) {
                final ManagedApiToken apiToken = createApiToken(decodedResource);
                apiTokens.put(decodedResource.name(), apiToken);
            }
        }

        @Override
        protected void onResourceAdded(DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> newResource) {
            final ManagedApiToken newApiToken = createApiToken(newResource);
            final String name = newResource.name();
            // The new token always wins; a collision is only logged, naming both types.
            final ManagedApiToken oldApiToken = apiTokens.put(name, newApiToken);

            if (oldApiToken != null) {
                LOG.warnf(
                    "New API token with name '%s' and type '%s' collides with existing API Token of type '%s'",
                    name,
                    newResource.config().type(),
                    oldApiToken.getDecodedResource().config().type()
                );
            }
        }

        @Override
        protected void onResourceUpdated(ModifiedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> modifiedResource) {
            final DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> newResource = modifiedResource.newResource();
            // The token is rebuilt from the new resource, so changes to enabled state, type or
            // security levels take effect on the next request.
            final ManagedApiToken newApiToken = createApiToken(newResource);
            final String name = modifiedResource.name();
            // Stored whether or not the name existed before; a missing predecessor is only logged.
            final ManagedApiToken oldApiToken = apiTokens.put(name, newApiToken);

            if (oldApiToken == null) {
                LOG.warnf(
                    "Updated API token with name '%s' and type '%s' which did not previously exist",
                    name,
                    newResource.config().type()
                );
            }
        }

        @Override
        protected void onResourceRemoved(DecodedResource<ExtensionPointConfig<ApiTokenProfileConfig, ?>> removedResource) {
            final String name = removedResource.name();
            // After removal, requests using this name fail at the map lookup in validateRequest.
            final ManagedApiToken oldApiToken = apiTokens.remove(name);

            if (oldApiToken == null) {
                LOG.warnf(
                    "Removed API token with name '%s' and type '%s' which did not previously exist",
                    name,
                    removedResource.config().type()
                );
            }
        }
    }

    @Override
    protected void onStartup() {
        // Until this runs the map is empty and every request fails validation.
        this.handler.startup();
    }

    @Override
    public ResourceType getExtensionPointResourceType() {
        return RESOURCE_TYPE;
    }

    @Override
    public ExtensionPointCollection<ApiTokenExtensionPoint<?>> getExtensionPointCollection() {
        return extensionPointCollection;
    }

    @Override
    protected void onShutdown() {
        // Stops the handler, so no further resource events change the map.
        this.handler.shutdown();
    }

    @Override
    public Optional<ApiTokenContext> validateRequest(RequestContext request) {
        // The header is absent when getHeader returns null, which falls through to the empty
        // result.
        final String headerValue =
            request.getRequest().getHeader(API_TOKEN_HEADER);

        // A value without a colon is rejected without any lookup.
        if (headerValue != null && headerValue.contains(":")) {
            // Splits at the first colon only, so the key may itself contain colons: "svc:ab:cd"
            // gives name "svc" and key "ab:cd"; ":k" gives an empty name, which is simply looked
            // up.
            final String tokenName = headerValue.substring(0, headerValue.indexOf(":"));
            final String key = headerValue.substring(headerValue.indexOf(":") + 1);

            final ManagedApiToken apiToken = apiTokens.get(tokenName);
            if (apiToken == null) { // does not exist
                return Optional.empty();
            }

            // Checked before the key is validated, so over a non-secure request a token that
            // requires a secure channel fails without its key being examined.
            if (apiToken.getDecodedResource().config().profile().secureChannelRequired()
                && !request.getRequest().isSecure()) { // required secure channel
                return Optional.empty();
            }

            final boolean valid;
            try {
                // Broken tokens throw here by design, and any exception from an active token's
                // delegate is handled the same way: logged at debug and treated as a failed
                // validation.
                valid = apiToken.validate(key);
            } catch (Exception e) {
                LOG.debugf("Unable to validate API Token '%s'", tokenName, e);
                return Optional.empty();
            }

            if (valid) {
                var securityLevels = apiToken.getSecurityLevels();
                // Sized one larger than the configured levels to make room for the SecurityZones
                // level added below.
                final var securityLevelsBuilder =
                    ImmutableSet.<SecurityLevelConfig>builderWithExpectedSize(securityLevels.size() + 1);
                for (final var securityLevel : securityLevels) {
                    securityLevelsBuilder.add(securityLevel);
                }

                // set security zones on successful verification
                final SecurityLevelConfig securityZonesLevel = ReservedSecurityLevel.SecurityZones
                    .withChildren(request.getSecurityZones().toArray(String[]::new));
                // Built per request from the zones the request reports, so the same token can
                // carry different zones on different requests; configured SecurityZones were
                // already stripped by getSecurityLevels.
                securityLevelsBuilder.add(securityZonesLevel);

                // immutable copy
                return Optional.of(new ApiTokenContext(tokenName, securityLevelsBuilder.build()));
            }
        }

        // Reached for a missing or colon-less header and for a key the token reports as invalid.
        return Optional.empty();
    }
}
