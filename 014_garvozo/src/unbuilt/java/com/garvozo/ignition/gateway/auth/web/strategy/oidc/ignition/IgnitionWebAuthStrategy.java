/*
 * OIDC web sign-in strategy for the ignition type. It adds the requesting app to the authorization
 * request parameters. It also turns a user's cancellation, reported as access_denied, into its own
 * exception type. The adapter builds it around a client service, and it overrides only these two
 * steps of the OIDC base.
 */
package com.garvozo.ignition.gateway.auth.web.strategy.oidc.ignition;

import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.oidc.client.service.IgnitionOIDCClientService;
import com.garvozo.ignition.gateway.auth.oidc.error.OAuth2ErrorCodes;
import com.garvozo.ignition.gateway.auth.oidc.error.OIDCError;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyException;
import com.garvozo.ignition.gateway.auth.web.strategy.oidc.OIDCWebAuthStrategy;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.Nullable;

class IgnitionWebAuthStrategy extends OIDCWebAuthStrategy
{
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.IgnitionWebAuthStrategy");

    IgnitionWebAuthStrategy(@Nonnull IgnitionOIDCClientService ignitionOIDCClientService)
    {
        super(ignitionOIDCClientService, IgnitionWebAuthStrategyAdapter.TYPE_ID);
    }

    @Override
    @Nonnull
    protected ImmutableMultimap<String, String> getParams(@Nonnull WebAuthState.Builder webAuthStateBuilder)
    {
        // The app from the state builder is the only extra parameter; Guava's ImmutableMultimap.of
        // rejects a null value with NullPointerException.
        String app = webAuthStateBuilder.getApp();
        return ImmutableMultimap.of("app", app);
    }

    @Override
    @Nonnull
    protected WebAuthStrategyException createExceptionFromOIDCError(@Nullable OIDCError oidcError)
    {
        // A null error skips every check and goes straight to the base handling at the end.
        if (oidcError != null) {
            Optional<String> optDescription = oidcError.getDescription();
            if (optDescription.isPresent()) {
                String description = optDescription.get();

                // The description must match this text exactly, case included; any other text
                // falls through to the base handling.
                if ("The user cancelled the authentication".equals(description)) {
                    String code = oidcError.getCode();

                    OAuth2ErrorCodes oAuth2ErrorCode;
                    try {
                        // Enum.valueOf is case-sensitive, so "ACCESS_DENIED" would not match the
                        // access_denied constant and would take the catch path.
                        oAuth2ErrorCode = OAuth2ErrorCodes.valueOf(code);
                    }
                    catch (IllegalArgumentException e) {
                        LOG.debugf("Unable to parse OAuth2 Error Code from '%s'", code, e);
                        // An unrecognised code is only logged at debug level, then handled exactly
                        // as the base class would.
                        return super.createExceptionFromOIDCError(oidcError);
                    }

                    // A cancellation description paired with any other known code, such as
                    // invalid_request, also drops to the base handling.
                    if (OAuth2ErrorCodes.access_denied.equals(oAuth2ErrorCode)) {
                        // The message comes from the inherited helper, so its wording matches the
                        // base exceptions; only the type differs.
                        String message = createExceptionMessageFromOIDCError(oidcError);
                        return new IgnitionWebAuthStrategyException(message);
                    }
                }
            }
        }

        return super.createExceptionFromOIDCError(oidcError);
    }
}
