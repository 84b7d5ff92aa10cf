package com.garvozo.ignition.gateway.auth.apitoken;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.dataroutes.AbstractGatewayAccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import java.util.Optional;

/**
 * Manages access tokens used by the Ignition Gateway.
 *
 */
public interface ApiTokenManager {

    /**
     * A {@link ResourceType} for API tokens.
     */
    ResourceType RESOURCE_TYPE = new ResourceType("ignition", "api-token");

    /**
     * A {@link AccessControlStrategy} that restricts access to routes intended for token requests only.
     */
    AccessControlStrategy TOKEN_ACCESS = new TokenAccessControl(PermissionType.ACCESS);

    /**
     * A {@link AccessControlStrategy} that restricts access to routes intended for token requests only.
     * Also restricts routes that require the READ permission on the token.
     */
    AccessControlStrategy TOKEN_READ = new TokenAccessControl(PermissionType.READ);

    /**
     * A {@link AccessControlStrategy} that restricts access to routes intended for token requests only.
     * Also restricts routes that require the WRITE permission on the token.
     */
    AccessControlStrategy TOKEN_WRITE = new TokenAccessControl(PermissionType.WRITE);

    /**
     * Given an HTTP request context, validates the request's API token header.
     *
     * @param request the {@link RequestContext} object
     * @return the {@link ApiTokenContext} of the token used by the request, or {@link Optional#empty()} if one or more conditions are not met.
     */
    Optional<ApiTokenContext> validateRequest(RequestContext request);

    /**
     * The permission passed in is handed to the base strategy, which is what separates ACCESS,
     * READ and WRITE; the token lookup itself is the same for all three constants.
     */
    class TokenAccessControl extends AbstractGatewayAccessControlStrategy {

        protected TokenAccessControl(PermissionType requiredPermission) {
            super(requiredPermission);
        }

        @Override
        protected ImmutableCollection<SecurityLevelConfig> getSecurityLevels(RequestContext request) {
            // Every check re-validates the request token through the gateway's manager; a token
            // that fails validation yields no security levels rather than an error, so the base
            // strategy sees an unauthenticated caller.
            ApiTokenManager manager = request.getGatewayContext().getApiTokenManager();
            return manager.validateRequest(request)
                .map(ApiTokenContext::securityLevels)
                .orElse(EMPTY_SECURITY_LEVELS);
        }

        public static Optional<String> getActor(RequestContext request) {
            return request.getGatewayContext().getApiTokenManager()
                .validateRequest(request)
                .map(tokenContext -> "api-token:%s:%s".formatted(
                    tokenContext.tokenName(),
                    request.getRequest().getRemoteAddr()
                ));
        }
    }

    /**
     * Pairs the token's name with the security levels granted to requests that present it.
     */
    record ApiTokenContext(String tokenName, ImmutableCollection<SecurityLevelConfig> securityLevels) {}
}
