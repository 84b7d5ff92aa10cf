package com.garvozo.ignition.gateway.auth.idp.internal;

import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderCancellationException;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderContext;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderException;
import com.garvozo.ignition.gateway.auth.idp.oidc.OIDCIdentityProvider;
import com.garvozo.ignition.gateway.auth.oidc.client.service.IgnitionOIDCClientService;
import com.garvozo.ignition.gateway.auth.oidc.error.OAuth2ErrorCodes;
import com.garvozo.ignition.gateway.auth.oidc.error.OIDCError;
import com.garvozo.ignition.gateway.auth.web.state.WebAuthState;

import java.util.Optional;

/**
 * The gateway's own identity provider: OIDC against the gateway's OIDC provider. Its requests
 * name the app that asks for the login, and a login that the user cancels on the gateway's login
 * page ends in an {@link IdentityProviderCancellationException} rather than a failure.
 */
public class InternalIdentityProvider extends OIDCIdentityProvider {

    /**
     * The error description that the gateway's login page sends when the user cancels.
     */
    private static final String USER_CANCELLED_DESCRIPTION = "The user cancelled the authentication";

    public InternalIdentityProvider(IdentityProviderContext context, IgnitionOIDCClientService oidcClient) {
        super(context, oidcClient);
    }

    @Override
    protected ImmutableMultimap<String, String> getParams(WebAuthState.Builder webAuthStateBuilder) {
        // With no app, no parameter is sent: ImmutableMultimap rejects null values, so ("app",
        // null) would throw.
        String app = webAuthStateBuilder.getApp();
        return app == null ? ImmutableMultimap.of() : ImmutableMultimap.of("app", app);
    }

    /**
     * Only the exact cancellation description paired with the access_denied code is a
     * cancellation; any other error, or an unknown code, is an ordinary failure.
     */
    @Override
    protected IdentityProviderException createExceptionFromOIDCError(OIDCError oidcError) {
        // A null error, or one without the exact description, takes the ordinary path at the end.
        if (oidcError != null) {
            Optional<String> optDescription = oidcError.getDescription();
            // The description is compared exactly, case included, so "the user cancelled the
            // authentication" is not a cancellation.
            if (optDescription.isPresent() && USER_CANCELLED_DESCRIPTION.equals(optDescription.get())) {
                String code = oidcError.getCode();

                OAuth2ErrorCodes oAuth2ErrorCode;
                try {
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a null code. Either way the error is an ordinary
                    // failure.
                    oAuth2ErrorCode = OAuth2ErrorCodes.valueOf(code);
                } catch (IllegalArgumentException | NullPointerException e) {
                    log.debugf("Unable to parse OAuth2 Error Code from '%s'", code, e);
                    return super.createExceptionFromOIDCError(oidcError);
                }

                // Any other parsed code with the cancellation description is still a failure.
                if (OAuth2ErrorCodes.access_denied.equals(oAuth2ErrorCode)) {
                    return new IdentityProviderCancellationException(createExceptionMessageFromOIDCError(oidcError));
                }
            }
        }

        return super.createExceptionFromOIDCError(oidcError);
    }
}
