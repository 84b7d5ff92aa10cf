/*
 * Starts a gateway login through the system identity provider. The base page calls
 * doGenerateWebAuthRedirectUri, which builds a login request from the request context and returns
 * the URI that the browser is redirected to. The LogInResponseHandler registered on that request
 * names the identity provider. In doHandle it stores the authenticated user on the Wicket session
 * and returns the return-to URI.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.wicket.request.mapper.parameter.PageParameters;

public class LogInRedirectPage extends WebAuthRedirectPage {

    public LogInRedirectPage(final PageParameters pageParameters) {
        super(pageParameters);
    }

    static class LogInResponseHandler extends AbstractWebAuthResponseHandler implements WebAuthRequestCollection.LoginResponseHandler {

        private LogInResponseHandler(final URI returnTo) {
            super(returnTo);
        }

        @Nonnull
        @Override
        public Optional<String> getIdentityProvider(@Nonnull final RequestContext requestContext) {
            // Read from the request context each time it is called, so the provider name reflects
            // the system settings when the handler is queried. An unset property gives an empty
            // Optional.
            String systemIdentityProvider = requestContext.getGatewayContext().getSystemProperties()
                .getString(SystemPropertiesRecord.SystemIdentityProvider);
            return Optional.ofNullable(systemIdentityProvider);
        }

        @Nonnull
        @Override
        public URI doHandle(@Nonnull final RequestContext requestContext, @Nonnull final WebAuthUserContext user) {
            // When no Wicket session is found for the request, the user is not stored, but the
            // return-to URI is still returned.
            WicketAccessControl.getWicketSession(requestContext)
                .ifPresent(session -> session.setUser(user));

            return returnTo;
        }
    }

    @Override
    URI doGenerateWebAuthRedirectUri(final WebAuthRequestContext webAuthRequestContext) throws Exception {
        String systemIdentityProvider = webAuthRequestContext.getSystemIdentityProvider();
        URI requestUri = webAuthRequestContext.getRequestUri();
        URI returnTo = webAuthRequestContext.getReturnTo();
        // The ForceIdpAuth system property is passed to setForceAuth below.
        boolean forceIdpAuth = webAuthRequestContext.getSystemProperties()
            .getBoolean(SystemPropertiesRecord.ForceIdpAuth);
            
        // The same returnTo is the success destination, through the handler, and the error
        // redirect, so both outcomes land in the same place.
        final LogInResponseHandler logInResponseHandler = new LogInResponseHandler(returnTo);

        WebAuthRequestCollection webAuthRequests = webAuthRequestContext.getWebAuthRequests();
        return webAuthRequests.createLoginRequest()
            .setIdp(systemIdentityProvider)
            .setApp("gateway")
            .setRequestUri(requestUri)
            .setHandler(logInResponseHandler)
            .setErrorRedirectUri(returnTo)
            .setNativeApp(false)
            .setForceAuth(forceIdpAuth)
            .build();
    }
}
