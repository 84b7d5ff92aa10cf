package com.garvozo.ignition.gateway.auth.idp;

import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel.Authenticated;
import static com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel.Roles;
import static com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel.SecurityZones;
import static com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig.merge;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapper;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperException;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedPolicySecurityLevelConfig;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedSecurityLevelPolicyNode;
import com.garvozo.ignition.gateway.auth.security.level.policy.DirectSecurityLevelPolicy;
import com.garvozo.ignition.gateway.auth.security.level.policy.DirectSecurityLevelPolicyConfigCollection;
import com.garvozo.ignition.gateway.auth.security.level.policy.SecurityLevelPolicyEvaluationContext;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategy;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyConfig;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyException;
import com.garvozo.ignition.gateway.auth.web.strategy.oidc.ignition.IgnitionWebAuthStrategyException;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Level;
import org.slf4j.MDC;

/**
 * A configured IdP Adapter.
 */
class IdpAdapter {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.IdpAdapter");
    /**
     * MDC key set around each adapter call so log lines carry the adapter's name.
     */
    private static final String IDP_ADAPTER_NAME = "idp-adapter-name";

    private final IdpAdapterConfig config;
    private final WebAuthStrategy authStrategy;
    private final AttributeMapper<WebAuthUser> userAttributeMapper;
    private final DirectSecurityLevelPolicy directSecurityLevelPolicy;
    private final ImmutableCollection<DerivedSecurityLevelPolicyNode> derivedSecurityLevelPolicies;
    private final WebAuthCallbackUriCreator webAuthCallbackUriCreator;
    private final BrokerRedirectRequestUriCreator brokerRedirectRequestCreator;

    IdpAdapter(
        @Nonnull IdpAdapterConfig config,
        @Nonnull WebAuthStrategy authStrategy,
        @Nonnull AttributeMapper<WebAuthUser> userAttributeMapper,
        @Nonnull DirectSecurityLevelPolicy directSecurityLevelPolicy,
        @Nonnull ImmutableCollection<DerivedSecurityLevelPolicyNode> derivedSecurityLevelPolicies,
        @Nonnull WebAuthCallbackUriCreator webAuthCallbackUriCreator,
        @Nonnull BrokerRedirectRequestUriCreator brokerRedirectRequestCreator
    ) {
        this.config = config;
        this.authStrategy = authStrategy;
        this.userAttributeMapper = userAttributeMapper;
        this.directSecurityLevelPolicy = directSecurityLevelPolicy;
        this.derivedSecurityLevelPolicies = derivedSecurityLevelPolicies;
        this.webAuthCallbackUriCreator = webAuthCallbackUriCreator;
        this.brokerRedirectRequestCreator = brokerRedirectRequestCreator;
    }

    @Nonnull
    String getName() {
        return config.getName();
    }

    @Nonnull
    IdpAdapterConfig getConfig() {
        return config;
    }

    /**
     * Every public operation pairs this with mdcTeardown in a finally block, so the key never
     * leaks onto the thread after a call.
     */
    private void mdcSetup() {
        MDC.put(IDP_ADAPTER_NAME, getName());
    }

    private void mdcTeardown() {
        MDC.remove(IDP_ADAPTER_NAME);
    }

    /**
     * Generate a web authentication request {@link URI} which should be sent, e.g. by redirect, to the IdP's web
     * authentication web service for the user to authenticate with their web browser.
     *
     * @param requestUri {@link URI} of the HTTP request which prompted web authentication
     * @param authState  {@link WebAuthState} which can be optionally mutated by the authentication strategy
     * @param useBroker  a flag indicating if an Identity Broker redirect should occur or not
     * @param forceAuth  a flag indicating if user should be forced to authenticate even if they're already
     *                   authenticated at the IdP (e.g. SSO)
     * @return the {@link URI} which should be redirected to
     * @throws IdpAdapterException on an error generating the authentication request URI
     */
    @SuppressWarnings("SameParameterValue")
    @Nonnull
    URI generateWebAuthRequestUri(
        @Nonnull URI requestUri,
        @Nonnull WebAuthState.Builder authState,
        boolean useBroker,
        boolean forceAuth
    ) throws IdpAdapterException {
        try {
            // Setup runs inside the try, so teardown still happens if the callback URI or request
            // generation throws.
            mdcSetup();
            URI webAuthCallbackUri = webAuthCallbackUriCreator.create(authStrategy.getType(), requestUri);
            URI authRequest = authStrategy.generateWebAuthRequestUri(webAuthCallbackUri, authState, forceAuth);
            String name = getName();
            // The broker receives the original request URI as its matched prefix and the IdP
            // request as the URI to pass through.
            return useBroker ? brokerRedirectRequestCreator.create(requestUri, authRequest, name, authState) : authRequest;
        } catch (Exception e) {
            throw new IdpAdapterException("Unable to generate web auth request URI", e);
        } finally {
            mdcTeardown();
        }
    }

    /**
     * Parse an {@link AttributeSource} from a {@link WebAuthResponseContext}.
     *
     * @param warc a {@link WebAuthResponseContext} of the web auth callback <i>after</i> the browser has
     *             authenticated with the IdP
     * @return the IdP {@link AttributeSource} extracted from the {@link WebAuthResponseContext}
     * @throws IdpAdapterException on an error parsing the web auth result
     */
    @Nonnull
    AttributeSource parseAttributes(@Nonnull WebAuthResponseContext warc) throws IdpAdapterException {
        try {
            mdcSetup();
            return authStrategy.parseWebAuthResponse(warc);
        } catch (IgnitionWebAuthStrategyException e) {
            throw new IdpAdapterException("Unable to parse the WebAuthResponse from the HTTP request", e, true);
        } catch (WebAuthStrategyException e) {
            throw new IdpAdapterException("Unable to parse the WebAuthResponse from the HTTP request", e);
        } finally {
            mdcTeardown();
        }
    }

    /**
     * Map attributes from an {@link AttributeSource} to a {@link WebAuthUser}.
     *
     * @param idpAttributeSource the IdP {@link AttributeSource} containing user attributes to map from
     * @return a {@link WebAuthUser} which is optional in the case of a mapping error
     */
    @Nonnull
    Optional<WebAuthUser> mapUser(@Nonnull AttributeSource idpAttributeSource) {
        try {
            mdcSetup();
            return userAttributeMapper.map(idpAttributeSource);
        } catch (AttributeMapperException e) {
            // Logged at most once per minute at ERROR, otherwise at DEBUG, so a misconfigured
            // mapper does not flood the log; the failure becomes an empty result.
            LogUtil.logOncePerMinute(LOG, Level.ERROR, Level.DEBUG, "Unable to map the IdP attribute source to a user", e);
            return Optional.empty();
        } finally {
            mdcTeardown();
        }
    }

    /**
     * Builds the final level tree: policy grants merged, then Security Zones and Authenticated >
     * Roles rebuilt from the context so policies cannot set them directly.
     */
    @Nonnull
    private ImmutableCollection<SecurityLevelConfig> grantSecurityLevelsInternal(
        @Nonnull SecurityLevelPolicyEvaluationContext context
    ) {
        // compute the merged set of security levels granted by derived policies
        ImmutableCollection<SecurityLevelConfig> derivedGrants =
            derivedSecurityLevelPolicies.stream()
                .map(policy -> policy.evaluate(context))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(toImmutableSet());
        // compute the set of security levels granted by direct policies
        ImmutableCollection<SecurityLevelConfig> directGrants = context.getUser()
            .map(directSecurityLevelPolicy)
            .orElseGet(ImmutableSet::of);
        // merge derived and direct grants together
        ImmutableCollection<SecurityLevelConfig> merged =
            merge(ImmutableSet.<SecurityLevelConfig>builder()
                .addAll(derivedGrants)
                .addAll(directGrants)
                .build()
                .toArray(new SecurityLevelConfig[0])
            );
        // clean up the merged tree a bit
        // - remove "Security Zones" subtree (if any)
        // - remove childless "Authenticated" subtree
        // - remove "Authenticated > Roles" subtree - we construct this independently below
        ImmutableCollection<SecurityLevelConfig> pruned = merged.stream()
            .filter(cfg -> !SecurityZones.matches(cfg.getName()))
            .filter(cfg -> !(Authenticated.matches(cfg.getName()) && cfg.getChildren().isEmpty()))
            .map(cfg -> !Authenticated.matches(cfg.getName()) ? cfg :
                new SecurityLevelConfig(cfg.getName(), cfg.getDescription(),
                    cfg.getChildren().stream()
                        .filter(c -> !Roles.matches(c.getName()))
                        .collect(toImmutableSet())
                ))
            .collect(toImmutableSet());
        // build a fresh "Security Zones" subtree from the context's security zones
        SecurityLevelConfig securityZones = SecurityZones.withChildren(
            context.getSecurityZones().toArray(String[]::new));
        // create an "Authenticated" subtree from the user's roles if authenticated, or strip any
        // derived grants of the Authenticated security level if unauthenticated
        WebAuthUser user = context.getUser().orElse(null);
        // Without a user, any Authenticated subtree from a derived policy is removed, so an
        // unauthenticated context can never hold Authenticated.
        if (user == null) {
            // unauthenticated case - strip any derived grant of Authenticated
            pruned = pruned.stream()
                .filter(cfg -> !Authenticated.matches(cfg.getName()))
                .collect(toImmutableSet());
            return ImmutableSet.<SecurityLevelConfig>builder()
                .addAll(pruned)
                .add(securityZones)
                .build();
        }
        // user's roles are the children of the Roles subtree, and the Roles subtree is a child of the Authenticated subtree
        SecurityLevelConfig roles = Roles.withChildren(user.getRoles().toArray(String[]::new));
        // Always present for a user, even with no roles, because Roles is added as a child with
        // empty children.
        SecurityLevelConfig authenticated = Authenticated.withChildren(roles);
        // Merged again so the rebuilt Authenticated joins any non-role Authenticated children kept
        // from the policies.
        return merge(ImmutableSet.<SecurityLevelConfig>builder()
            .addAll(pruned)
            .add(securityZones)
            .add(authenticated)
            .build().toArray(SecurityLevelConfig[]::new));
    }

    /**
     * Grant security levels based on the provided {@link SecurityLevelPolicyEvaluationContext}.
     *
     * @param context a {@link SecurityLevelPolicyEvaluationContext}
     * @return a merged hierarchy of {@link SecurityLevelConfig}
     */
    @Nonnull
    ImmutableCollection<SecurityLevelConfig> grantSecurityLevels(@Nonnull SecurityLevelPolicyEvaluationContext context) {
        // Setup is inside the try so teardown runs even if a policy evaluation throws.
        try {
            mdcSetup();
            return grantSecurityLevelsInternal(context);
        } finally {
            mdcTeardown();
        }
    }

    /**
     * Generate a web authentication end session request {@link URI} which should be sent, e.g. by redirect, to the
     * IdP's web authentication web service to end the user's authenticated session at the IdP.
     *
     * @param requestUri                {@link URI} of the HTTP request which prompted the end session request
     * @param authState                 {@link WebAuthState} for session state for the authentication strategy to use
     * @param signedAttributesDocument  a signed document containing user attributes, which MAY be embedded in the
     *                                  end session request URI
     * @param useBroker                 a flag indicating if an Identity Broker redirect should occur or not
     * @return the {@link URI} which should be redirected to
     * @throws IdpAdapterException on an error generating the authentication end session request URI
     */
    @SuppressWarnings("SameParameterValue")
    @Nonnull
    URI generateWebAuthEndSessionRequestUri(
        @Nonnull URI requestUri,
        @Nonnull WebAuthState.Builder authState,
        @Nullable String signedAttributesDocument,
        boolean useBroker
    ) throws IdpAdapterException {
        try {
            mdcSetup();
            URI webAuthCallbackUri = webAuthCallbackUriCreator.create(authStrategy.getType(), requestUri);
            URI endSessionRequest = authStrategy.generateWebAuthEndSessionRequestUri(
                webAuthCallbackUri, authState, signedAttributesDocument
            );
            String name = getName();
            return useBroker ? brokerRedirectRequestCreator.create(requestUri, endSessionRequest, name, authState)
                : endSessionRequest;
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            throw new IdpAdapterException("Unable to generate web auth end session request URI", e);
        } finally {
            mdcTeardown();
        }
    }

    /**
     * Parse the web auth end session response from a {@link WebAuthResponseContext}.
     *
     * @param webAuthResponseContext an {@link WebAuthResponseContext} of the web auth end session response
     * @throws IdpAdapterException on an error parsing the web auth end result
     */
    void parseWebAuthEndSessionResponse(@Nonnull WebAuthResponseContext webAuthResponseContext)
        throws IdpAdapterException {
        try {
            mdcSetup();
            authStrategy.parseWebAuthEndSessionResponse(webAuthResponseContext);
        } catch (WebAuthStrategyException e) {
            throw new IdpAdapterException("Unable to parse the web auth end session response", e);
        } finally {
            mdcTeardown();
        }
    }

    /**
     * Either side may be null, e.g. an added or removed adapter; a null side compares as null
     * configs.
     */
    @Nonnull
    static Diff diff(@Nullable IdpAdapter a, @Nullable IdpAdapter b) {
        return new Diff(Optional.ofNullable(a).map(IdpAdapter::getConfig).orElse(null),
            Optional.ofNullable(b).map(IdpAdapter::getConfig).orElse(null));
    }

    /**
     * Each check compares one config section, so only the parts that changed need rebuilding; a
     * missing side against a present one always reports a change.
     */
    static class Diff {

        private final IdpAdapterConfig a;
        private final IdpAdapterConfig b;

        private Diff(@Nullable IdpAdapterConfig a, @Nullable IdpAdapterConfig b) {
            this.a = a;
            this.b = b;
        }

        boolean isWebAuthStrategyChanged() {
            WebAuthStrategyConfig configA = Optional.ofNullable(a)
                .map(IdpAdapterConfig::getWebAuthStrategyConfig).orElse(null);
            WebAuthStrategyConfig configB = Optional.ofNullable(b)
                .map(IdpAdapterConfig::getWebAuthStrategyConfig).orElse(null);
            return !Objects.equals(configA, configB);
        }

        boolean isUserAttributeMapperChanged() {
            UserAttributeMapperConfig configA = Optional.ofNullable(a)
                .map(IdpAdapterConfig::getUserAttributeMapperConfig).orElse(null);
            UserAttributeMapperConfig configB = Optional.ofNullable(b)
                .map(IdpAdapterConfig::getUserAttributeMapperConfig).orElse(null);
            return !Objects.equals(configA, configB);
        }

        boolean isDirectPoliciesChanged() {
            DirectSecurityLevelPolicyConfigCollection configA = Optional.ofNullable(a)
                .map(IdpAdapterConfig::getDirectPolicies).orElse(null);
            DirectSecurityLevelPolicyConfigCollection configB = Optional.ofNullable(b)
                .map(IdpAdapterConfig::getDirectPolicies).orElse(null);
            return !Objects.equals(configA, configB);
        }

        boolean isDerivedPoliciesChanged() {
            ImmutableCollection<DerivedPolicySecurityLevelConfig> configA = Optional.ofNullable(a)
                .map(IdpAdapterConfig::getDerivedPolicies).orElse(null);
            ImmutableCollection<DerivedPolicySecurityLevelConfig> configB = Optional.ofNullable(b)
                .map(IdpAdapterConfig::getDerivedPolicies).orElse(null);
            return !Objects.equals(configA, configB);
        }
    }

}
