package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelEvaluationContext;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Level;

import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel.Authenticated;
import static com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel.Roles;
import static com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel.SecurityZones;

/**
 * An {@link IdentityProvider} base class.
 */
public abstract class AbstractIdentityProvider implements IdentityProvider {

    public static final String REQUEST_OBJECT_KEY = "auth-request";

    private static final String IDP_NAME = "idp-name";
    private static final String IDP_TYPE = "idp-type";

    // MDC values are resolved lazily through toString() each time a message is logged
    protected final LoggerEx log = LoggerEx
        .newBuilder()
        .mdcContext(
            IDP_NAME,
            new Object() {
                @Override
                public String toString() {
                    // This runs on every log call; the context must already be set, so logging
                    // must not happen before the constructor assigns it.
                    return getContext().getResource().name();
                }
            },
            IDP_TYPE,
            new Object() {
                @Override
                public String toString() {
                    return getContext().getResource().config().type();
                }
            }
        )
        .build("gateway.IdentityProvider");

    private final IdentityProviderContext context;

    /**
     * Constructor.
     * @param context the identity provider context
     */
    protected AbstractIdentityProvider(IdentityProviderContext context) {
        this.context = Objects.requireNonNull(context, "context cannot be null");
    }

    protected IdentityProviderContext getContext() {
        return context;
    }

    /**
     * @param callbackUri the web auth callback uri
     * @param webAuthStateBuilder web auth state builder for adding state that should be maintained
     * @param useBroker {@code true} to use a broker or {@code false} to generate a login request directly
     * @param forceAuth whether the user should be forced to re-authenticate with the identity provider
     * @return a login request uri specific for the identity provider type
     * @throws IdentityProviderException if unable to generate a web auth request uri
     */
    protected abstract URI createLoginRequestUriInternal(
        URI callbackUri,
        WebAuthState.Builder webAuthStateBuilder,
        boolean useBroker,
        boolean forceAuth
    ) throws IdentityProviderException;

    @Override
    public URI createLoginRequestUri(
        URI requestUri,
        WebAuthState.Builder webAuthStateBuilder,
        boolean useBroker,
        boolean forceAuth
    ) throws IdentityProviderException {
        // The callback uri is built from the original request before the subclass is called,
        // because the provider-specific request must point back to it.
        URI webAuthCallbackUri = context.createWebAuthCallbackUri(requestUri);
        URI authRequest = createLoginRequestUriInternal(webAuthCallbackUri, webAuthStateBuilder, useBroker, forceAuth);

        // With a broker, the provider request is wrapped in a broker redirect and the same state
        // builder is passed on, so broker state goes with the login state.
        return useBroker
            ? context.createBrokerRedirectRequestUri(requestUri, authRequest, webAuthStateBuilder)
            : authRequest;
    }

    @Override
    @SuppressWarnings("checkstyle:LineLength")
    public Optional<WebAuthUser> mapUser(AttributeSource idpAttributeSource) {
        try {
            // Any mapping failure becomes an empty result instead of an exception, so an
            // unmappable user is simply not logged in.
            return context.getUserAttributeMapper().map(idpAttributeSource);
        }
        catch (Exception e) {
            // Errors are logged at ERROR at most once per minute and at DEBUG otherwise, so
            // repeated failed logins do not flood the log.
            LogUtil.logOncePerMinute(log,  Level.ERROR, Level.DEBUG, "Unable to map the IdP attribute source to a user", e);
            return Optional.empty();
        }
    }

    /**
     * Rule grants and user grants are merged first; reserved SecurityZones, Authenticated and
     * Roles levels are then rebuilt from the context and user, so configured grants cannot fake
     * them.
     */
    @Override
    public ImmutableCollection<SecurityLevelConfig> grantSecurityLevels(SecurityLevelEvaluationContext context) {
        // 1. Grant security levels from rules
        ImmutableCollection<SecurityLevelConfig> ruleGrants = this.context
            .getSecurityLevelRules()
            .evaluate(context);

        // 2. Grant security levels from user grants
        ImmutableCollection<SecurityLevelConfig> userGrants = context
            .getUser()
            .map(user -> this.context.getUserGrants().getSecurityLevels(user))
            .orElseGet(ImmutableSet::of);

        // 3. Merge rule and user grants
        ImmutableCollection<SecurityLevelConfig> merged = SecurityLevelConfig.merge(
            ImmutableSet
                .<SecurityLevelConfig>builder()
                .addAll(ruleGrants)
                .addAll(userGrants)
                .build()
                .toArray(new SecurityLevelConfig[0])
        );

        // 4. Trim invalid children from "Authenticated"
        // - filter !SecurityZones.matches()
        // - filter (!Authenticated.matches() || !sl.getChildren().isEmpty())
        // - map Authenticated.matches() => Authenticated.withChildren()
        // - collect to Set
        ImmutableCollection<SecurityLevelConfig> pruned = merged
            .stream()
            .filter(sl -> !SecurityZones.matches(sl.getName()))
            .filter(sl -> !Authenticated.matches(sl.getName()) || !sl.getChildren().isEmpty())
            .map(sl -> {
                // strip any sub "Roles"
                return Authenticated.matches(sl.getName())
                    ? new SecurityLevelConfig(
                        sl.getName(),
                        sl.getDescription(),
                        sl
                            .getChildren()
                            .stream()
                            .filter(c -> !Roles.matches(c.getName()))
                            .collect(toImmutableSet())
                    )
                    : sl;
            })
            .collect(toImmutableSet());

        // 5. Generate "SecurityZones"
        // * child for each security zone, which is in context.getSecurityZones()
        // * names are SL names
        // * no description
        // * no children
        SecurityLevelConfig securityZones = SecurityZones.withChildren(
            context.getSecurityZones().toArray(String[]::new)
        );

        // 6. Conditionally generate authenticated and roles/children
        WebAuthUser user = context.getUser().orElse(null);

        // With no user, any Authenticated level is dropped and only pruned grants plus
        // SecurityZones are returned; Authenticated appears only for a mapped user.
        if (user == null) {
            // authenticated cannot exist without "Roles"
            pruned = pruned
                .stream()
                .filter(sl -> !Authenticated.matches(sl.getName()))
                .collect(toImmutableSet());

            // user is not authenticated, skip the steps below and return
            return ImmutableSet
                .<SecurityLevelConfig>builder()
                .addAll(pruned)
                .add(securityZones)
                .build();
        }

        // "Roles" with a child for each of the user's roles
        SecurityLevelConfig roles = Roles.withChildren(
            user
                .getRoles()
                .toArray(String[]::new)
        );

        // "Authenticated" containing "Roles"
        SecurityLevelConfig authenticated = Authenticated.withChildren(roles);

        // 7. Merge user state and rule grants
        ImmutableCollection<SecurityLevelConfig> result = SecurityLevelConfig.merge(
            ImmutableSet
                .<SecurityLevelConfig>builder()
                .addAll(pruned)
                .add(securityZones)
                .add(authenticated)
                .build()
                .toArray(SecurityLevelConfig[]::new)
        );

        // For example, roles Admin and Ops give Authenticated containing Roles, whose children are
        // Admin and Ops, merged with any remaining rule or user grants.
        return result;
    }

    /**
     * @param callbackUri the web auth callback uri
     * @param webAuthStateBuilder the shared web auth state
     * @param signedAttributesDocument an optional attribute document expected to be signed by the identity provider
     */
    protected abstract URI createLogoutRequestUriInternal(
        URI callbackUri,
        WebAuthState.Builder webAuthStateBuilder,
        String signedAttributesDocument,
        boolean useBroker
    ) throws IdentityProviderException;

    @Override
    public URI createLogoutRequestUri(
        URI requestUri,
        WebAuthState.Builder webAuthStateBuilder,
        String signedAttributesDocument,
        boolean useBroker
    ) throws IdentityProviderException {
        // Provider and unsupported-operation exceptions pass through unchanged; every other
        // failure is wrapped in an IdentityProviderException.
        try {
            URI webAuthCallbackUri = context.createWebAuthCallbackUri(requestUri);
            URI endSessionRequest = createLogoutRequestUriInternal(
                webAuthCallbackUri,
                webAuthStateBuilder,
                signedAttributesDocument,
                useBroker
            );

            return useBroker
                ? context.createBrokerRedirectRequestUri(requestUri, endSessionRequest, webAuthStateBuilder)
                : endSessionRequest;
        }
        catch (UnsupportedOperationException | IdentityProviderException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IdentityProviderException("Unable to generate web auth end session request URI", e);
        }
    }
}
