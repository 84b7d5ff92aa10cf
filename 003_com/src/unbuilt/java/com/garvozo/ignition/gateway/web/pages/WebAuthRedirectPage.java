/*
 * Base class for pages that exist only to send the browser into a web-auth flow. During rendering,
 * onBeforeRender makes sure a session exists and asks the subclass for a redirect URI through
 * doGenerateWebAuthRedirectUri. It then throws RedirectToUrlException, so Wicket redirects instead
 * of rendering markup. WebAuthRequestContext passes the subclass the gateway context and servlet
 * request and computes the derived values lazily. Any exception from the subclass is logged, and
 * the return-to URI is used instead.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RequestUtils;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.flow.RedirectToUrlException;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public abstract class WebAuthRedirectPage extends WebPage implements WebAuthPage {

    WebAuthRedirectPage(final PageParameters pageParameters) {
        super(pageParameters);
    }

    /**
     * Shared state for login and logout handlers. returnTo is fixed when the handler is built,
     * while security zones are computed from whatever request context is passed in later.
     */
    static abstract class AbstractWebAuthResponseHandler {

        final URI returnTo;

        AbstractWebAuthResponseHandler(final URI returnTo) {
            this.returnTo = returnTo;
        }

        @Nonnull
        public ImmutableCollection<String> getSecurityZones(@Nonnull final RequestContext requestContext) {
            return BasePage.getSecurityZones(requestContext.getGatewayContext(), requestContext.getRequest());
        }
    }

    /**
     * Builds a logger on every call, named from the runtime subclass, for example
     * "wicket.LogInRedirectPage" for a login page.
     */
    LoggerEx log() {
        return LoggerEx.newBuilder().build("wicket." + getClass().getSimpleName());
    }

    abstract URI doGenerateWebAuthRedirectUri(final WebAuthRequestContext webAuthRequestContext) throws Exception;

    /**
     * An inner class, not static, so getReturnTo can delegate to the enclosing page. Each lazy
     * field is computed on first use and then reused. A new context is made for every
     * generateWebAuthRedirectUri call, so the cached values last only for that call.
     */
    class WebAuthRequestContext {

        private final GatewayContext gatewayContext;
        private final HttpServletRequest httpServletRequest;

        private WebAuthRequestCollection webAuthRequests;
        private SystemPropertiesRecord systemProperties;
        private URI requestUri;
        private URI returnTo;

        private WebAuthRequestContext(final GatewayContext gatewayContext, final HttpServletRequest httpServletRequest) {
            this.gatewayContext = gatewayContext;
            this.httpServletRequest = httpServletRequest;
        }

        GatewayContext getGatewayContext() {
            return gatewayContext;
        }

        HttpServletRequest getHttpServletRequest() {
            return httpServletRequest;
        }

        WebAuthRequestCollection getWebAuthRequests() {
            if (webAuthRequests == null) {
                webAuthRequests = WebAuthRequestCollection.getOrCreate(gatewayContext, httpServletRequest);
            }
            return webAuthRequests;
        }

        SystemPropertiesRecord getSystemProperties() {
            if (systemProperties == null) {
                systemProperties = getGatewayContext().getSystemProperties();
            }
            return systemProperties;
        }

        /**
         * Not cached itself, but it reads from the cached properties record, so repeated calls
         * fetch the record only once.
         */
        String getSystemIdentityProvider() {
            return getSystemProperties().getString(SystemPropertiesRecord.SystemIdentityProvider);
        }

        URI getRequestUri() {
            if (requestUri == null) {
                requestUri = RequestUtils.getRequestUri(httpServletRequest);
            }
            return requestUri;
        }

        URI getReturnTo() {
            if (returnTo == null) {
                returnTo = WebAuthRedirectPage.this.getReturnTo();
            }
            return returnTo;
        }
    }

    private URI generateWebAuthRedirectUri() {
        // Computed before the try, so a fallback destination exists even when the context lookup
        // or the subclass fails.
        URI returnTo = getReturnTo();
        try {
            GatewayContext gatewayContext = ((IgnitionWebApp) Application.get()).getContext();
            // Wicket provides us this guy
            HttpServletRequest httpServletRequest = (HttpServletRequest) getRequest().getContainerRequest();

            WebAuthRequestContext webAuthRequestContext = new WebAuthRequestContext(gatewayContext, httpServletRequest);
            return doGenerateWebAuthRedirectUri(webAuthRequestContext);
        }
        catch (Exception e) {
            LogUtil.logOncePerMinute(log(), Level.ERROR, Level.DEBUG, "Unable to create IdP Log In request", e);
        }
        return returnTo;
    }

    @Override
    protected void onBeforeRender() {
        // super runs first so Wicket's normal pre-render work completes before the redirect
        // exception cuts rendering short.
        super.onBeforeRender();

        // Make sure a session exists before we redirect to the IdP
        Application.get().fetchCreateAndSetSession(RequestCycle.get());

        // Generated after the session is fetched or created, so a logout's session.setUser happens
        // on the session set for this request.
        URI webAuthRedirectUri = generateWebAuthRedirectUri();

        // Wicket turns this exception into a browser redirect, so the page never produces markup
        // of its own.
        throw new RedirectToUrlException(webAuthRedirectUri.toString());
    }
}
