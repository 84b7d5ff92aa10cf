/*
 * Logs the user out of the gateway session and, when that user came from an identity provider, out
 * of that provider too. doGenerateWebAuthRedirectUri first replaces the session user with a
 * logged-out user built from the system identity provider's security-level grants. Then, if the
 * previous user had an IdP, it builds a logout request whose handler simply returns to the
 * return-to URI. When the user had no IdP, or that IdP throws UnsupportedOperationException, the
 * browser goes straight to the return-to URI.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManager;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSession;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionContext;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.request.mapper.parameter.PageParameters;

public class LogOutRedirectPage extends WebAuthRedirectPage {

    public LogOutRedirectPage(final PageParameters pageParameters) {
        super(pageParameters);
    }

    static class LogOutResponseHandler extends AbstractWebAuthResponseHandler implements WebAuthRequestCollection.LogoutResponseHandler {

        /**
         * This is the logged-out user's own provider, not the system provider, and
         * getIdentityProvider reports it.
         */
        private final String idpName;

        private LogOutResponseHandler(final URI returnTo, final String idpName) {
            super(returnTo);
            this.idpName = idpName;
        }

        @Nonnull
        @Override
        public Optional<String> getIdentityProvider(@Nonnull final RequestContext requestContext) {
            return Optional.ofNullable(idpName);
        }

        @Nonnull
        @Override
        public URI doHandle(@Nonnull final RequestContext requestContext, @Nonnull final WebAuthUserContext user) {
            return returnTo;
        }
    }

    @Override
    URI doGenerateWebAuthRedirectUri(final WebAuthRequestContext webAuthRequestContext) throws Exception {
        IgnitionSession session = IgnitionSession.get();
        // The old user's IdP and signed attributes document must be read before the session user
        // is replaced below. After the replacement, only the logged-out user remains.
        WebAuthUserContext user = session.getUser();
        String userIdentityProvider = user.getIdp().orElse(null);
        String signedAttributesDocument = user.getWebAuthUser().flatMap(WebAuthUser::getSignedAttributesDocument).orElse(null);

        GatewayContext gatewayContext = webAuthRequestContext.getGatewayContext();
        IdpAdapterManager idpAdapterManager = gatewayContext.getIdpAdapterManager();

        HttpServletRequest httpServletRequest = webAuthRequestContext.getHttpServletRequest();
        ImmutableCollection<String> securityZones = BasePage.getSecurityZones(gatewayContext, httpServletRequest);

        String systemIdentityProvider = webAuthRequestContext.getSystemIdentityProvider();
        // This session is used only to learn which security levels the system IdP grants in these
        // security zones. It is started, its context is read, and it is shut down at once.
        WebAuthSession webAuthSession = idpAdapterManager.createSession(systemIdentityProvider, securityZones);

        webAuthSession.startup();
        // getContext is read between startup and shutdown, and only the context's grants are used
        // afterwards.
        WebAuthSessionContext webAuthSessionContext = webAuthSession.getContext();
        webAuthSession.shutdown();

        ImmutableCollection<SecurityLevelConfig> securityLevels = webAuthSessionContext.getSecurityLevelGrants();

        // Generate this user as the best possible logged out user based on the currently configured system identity provider
        user = WebAuthUserContext.builder()
            .setIdp(systemIdentityProvider)
            .setSecurityZones(securityZones)
            .setSecurityLevels(securityLevels)
            .build();

        // The local session is logged out here, whether or not the IdP logout below succeeds.
        session.setUser(user);

        URI returnTo = getReturnTo();
        // A null provider means the old user did not come from an IdP, so there is no external
        // logout to start.
        if (userIdentityProvider != null) {
            WebAuthRequestCollection webAuthRequests = webAuthRequestContext.getWebAuthRequests();
            URI requestUri = webAuthRequestContext.getRequestUri();
            LogOutResponseHandler logOutResponseHandler = new LogOutResponseHandler(returnTo, userIdentityProvider);
            try {
                return webAuthRequests.createLogoutRequest()
                    .setIdp(userIdentityProvider)
                    .setApp("gateway")
                    .setRequestUri(requestUri)
                    .setHandler(logOutResponseHandler)
                    .setErrorRedirectUri(returnTo)
                    .setSignedAttributesDocument(signedAttributesDocument)
                    .setNativeApp(false)
                    .build();
            } catch (UnsupportedOperationException e) {
                log().debugf("IdP '%s' does not support logout", userIdentityProvider, e);
            }
        }
        return returnTo;
    }
}
