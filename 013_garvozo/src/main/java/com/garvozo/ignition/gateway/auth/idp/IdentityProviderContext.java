package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapper;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRules;
import com.garvozo.ignition.gateway.auth.user.grants.UserGrants;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.net.URI;
import java.time.InstantSource;
import java.util.function.LongSupplier;

/**
 * Represents runtime information associated with a particular Identity Provider configuration.
 */
public interface IdentityProviderContext {

    /**
     * @return the identity provider name
     */
    default String getName() {
        // The name comes from the decoded resource, so it follows the current configuration.
        return getResource().name();
    }

    /**
     * @return the decoded identity provider configuration
     */
    DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> getResource();

    /**
     * @return a reference to the gateway context
     */
    GatewayContext getGatewayContext();

    /**
     * @return the instant source
     */
    InstantSource getClock();

    /**
     * @return a ticker used to measure elapsed nano-time for purposes of calculating durations between
     * two events
     */
    LongSupplier getTicker();

    /**
     * @return the {@link AttributeMapper} responsible for mapping identity provider attributes to a
     * {@link WebAuthUser}
     */
    AttributeMapper<WebAuthUser> getUserAttributeMapper();

    /**
     * @return the {@link UserGrants} responsible for granting security levels to this identity provider's users
     */
    UserGrants getUserGrants();

    /**
     * @return the {@link SecurityLevelRules} responsible for granting security levels to this identity provider's
     * users based on rules defined against user attributes
     */
    SecurityLevelRules getSecurityLevelRules();

    /**
     * Generates the web auth callback uri for the given request uri.
     *
     * @param requestUri the http servlet request uri of the originating authentication request
     * @return the callback uri
     * @throws IdentityProviderException if unable to generate the callback uri
     */
    URI createWebAuthCallbackUri(URI requestUri) throws IdentityProviderException;

    /**
     * Creates a broker redirect request uri using the identity provider request uri
     * @return the broker redirect request uri
     * @param requestUri       the http servlet request uri
     * @param loginRequest     the identity provider login request uri
     * @param webAuthStateBuilder the web auth state builder
     */
    URI createBrokerRedirectRequestUri(
        URI requestUri,
        URI loginRequest,
        WebAuthState.Builder webAuthStateBuilder
    ) throws IdentityProviderException;
}
