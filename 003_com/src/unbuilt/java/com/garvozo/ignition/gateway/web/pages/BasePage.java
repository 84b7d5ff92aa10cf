/*
 * Base class for the gateway's Wicket web pages. The constructor builds the shared page frame:
 * title and gateway-name labels, a logo link, a three-entry navigation bar that marks the
 * subclass's getNavLocation as active, a quick-start panel, login and logout links, a redundancy
 * role label, help links, footer text, and a Meta object serialized into a JavaScript global.
 * Login and logout build web-auth requests. Their nested response handlers set the session user
 * and send the browser back to the page's relative request URI. renderHead adds icons, scripts and
 * edition-specific CSS, and onBeforeRender sends every render to ContextNotRunningPage while the
 * gateway context is not running.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.HttpUtils;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManager;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSession;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSessionContext;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.authentication.securityzones.SecurityZoneManager;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RequestUtils;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.web.DynamicLoadJSHeaderItem;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.LinkHeaderItem;
import com.garvozo.ignition.gateway.web.components.MetaHeaderItem;
import com.garvozo.ignition.gateway.web.components.onboarding.QuickStartApp;
import com.garvozo.ignition.gateway.web.models.GatewayNameModel;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;
import com.garvozo.ignition.gateway.web.util.DevJavaScriptResourceReference;

import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.Session;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.pages.RedirectPage;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.protocol.http.WebSession;
import org.apache.wicket.protocol.http.request.WebClientInfo;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;

/**
 * The constructor, log() and Meta all call the abstract getNavLocation while this constructor
 * runs, before a subclass's own fields are initialized. An override should therefore return a
 * value that does not depend on instance state.
 */
public abstract class BasePage extends WebPage
{
    /**
     * Shared reference to IgnitionLib.js, resolved against DynamicLoadJSHeaderItem under the
     * Platform/gateway-api path. It is public and static so pages can render it in their own
     * headers.
     */
    public static final ResourceReference IGNITION_LIB = new DevJavaScriptResourceReference(DynamicLoadJSHeaderItem.class, "Platform/gateway-api",
            "IgnitionLib.js");


    /**
     * Built once in the constructor and rendered as an inline script by renderHead. Values inside
     * it, such as whether this node is the redundant master, reflect construction time and not
     * each render.
     */
    private final String globalNamesJS;

    /**
     * Its visibility is decided once in the constructor, not per render.
     */
    public final QuickStartApp quickStart;


    public BasePage()
    {
        // Delegates with null parameters, which the super constructor accepts.
        this(null);
    }

    public BasePage(@Nullable PageParameters pageParameters)
    {
        super(pageParameters);

        // Requires the running Wicket application to be an IgnitionWebApp, or this cast throws.
        // The anonymous components below look the context up again when they run instead of
        // capturing this local.
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();

        //setup the navigation bar at the top of the page
        add(new Label("pagetitle", new PageTitleModel()));
        add(new Label("gateway-name", new GatewayNameModel()));

        //header logo links to the home page
        Class<? extends WebPage> logoLinkPage = context.getWebResourceManager().getHomePage();
        // The home page class comes from the web resource manager, and the same class is reused
        // below as the target of the Home navigation entry.
        BookmarkablePageLink headerLogoLink = new BookmarkablePageLink("logo-home", logoLinkPage);
        // Uses the getHeaderLogoCssClass hook, which returns an empty class unless a subclass
        // overrides it.
        headerLogoLink.add(new CSSAttributeAppender(getHeaderLogoCssClass()));
        add(headerLogoLink);

        WebMarkupContainer masterNavigatorContainer = new WebMarkupContainer("masterNavigatorContainer");
        // addNavLink derives each child's wicket id from the enum name, here nav-home, nav-status
        // and nav-config, so the page markup must declare those ids inside
        // masterNavigatorContainer.
        masterNavigatorContainer.add(addNavLink(logoLinkPage, NavLocation.Home, new PageParameters()));

        PageParameters statusParams = new PageParameters();
        // The status link always carries a tab parameter with an empty value, and the config link
        // below carries a path parameter the same way.
        statusParams.add("tab", "");
        masterNavigatorContainer.add(
                addNavLink(context.getWebResourceManager().getStatusPage(), NavLocation.Status, statusParams));

        PageParameters configParams = new PageParameters();
        configParams.add("path", "");
        masterNavigatorContainer.add(
                addNavLink(context.getWebResourceManager().getConfigurePage(), NavLocation.Config, configParams));

        add(masterNavigatorContainer);

        //To be visible, need to be either MAKER or STANDARD and on home page
        quickStart = new QuickStartApp("quickStartApp");
        // Evaluated once here. The edition must be maker or standard, and the subclass must report
        // the Home location, for the panel to show.
        quickStart.setVisible((PlatformEdition.isMaker() || PlatformEdition.isStandard()) && getNavLocation() == NavLocation.Home);
        add(quickStart);

        // Captured by both link handlers below. After a login or logout the browser therefore
        // returns to the URI of the request that constructed this page, and the same URI is used
        // as the error redirect.
        URI returnTo = getReturnTo(); // return-to for login and logout

        add(new Link("login-link")
        {
            public void onClick()
            {
                // The identity provider and force-auth flag are read from system properties when
                // the link is clicked, so configuration changes apply without rebuilding the page.
                GatewayContext gatewayContext = ((IgnitionWebApp) Application.get()).getContext();
                HttpServletRequest httpServletRequest = (HttpServletRequest) getRequest().getContainerRequest();
                SystemPropertiesRecord systemProperties = gatewayContext.getSystemProperties();
                String systemIdentityProvider = systemProperties.getString(SystemPropertiesRecord.SystemIdentityProvider);
                boolean forceIdpAuth = systemProperties.getBoolean(SystemPropertiesRecord.ForceIdpAuth);

                URI redirectUri;

                // Create the builder for the WebAuth request
                WebAuthRequestCollection webAuthRequests = WebAuthRequestCollection.getOrCreate(gatewayContext,
                        httpServletRequest);
                URI requestUri = RequestUtils.getRequestUri(httpServletRequest);
                WebAuthRequestCollection.LoginResponseHandler logInResponseHandler =
                        new LogInResponseHandler(returnTo);
                // The default target: if building the request throws, the catch below only logs,
                // and the user is still redirected back to returnTo.
                redirectUri = returnTo;
                try
                {
                    // The built URI points the browser at the identity provider flow.
                    // LogInResponseHandler later completes the login and returns returnTo.
                    redirectUri = webAuthRequests.createLoginRequest()
                            .setIdp(systemIdentityProvider)
                            .setApp("gateway")
                            .setRequestUri(requestUri)
                            .setHandler(logInResponseHandler)
                            .setErrorRedirectUri(returnTo)
                            .setNativeApp(false)
                            .setForceAuth(forceIdpAuth)
                            .build();
                }
                catch (Exception e)
                {
                    // Failures are logged through LogUtil.logOncePerMinute with ERROR and DEBUG
                    // levels, and control then falls through to the redirect.
                    LogUtil.logOncePerMinute(log(), Level.ERROR, Level.DEBUG,
                            "Unable to create IdP Log In request", e);
                }

                // RedirectPage leaves the Wicket page for a plain URI, either the IdP request or
                // returnTo.
                setResponsePage(new RedirectPage(redirectUri.toString()));
            }


            @Override
            public boolean isVisible()
            {
                // Visible only while the session is not logged in, the opposite of the username
                // label and logout link below.
                return !IgnitionSession.get().isLoggedIn();
            }
        });
        AbstractReadOnlyModel<String> usernameModel = new AbstractReadOnlyModel<String>()
        {

            @Override
            public String getObject()
            {
                IgnitionSession session = IgnitionSession.get();
                // Each step can come up empty: no session, a null user, or no web-auth user. In
                // any of those cases the label text falls back to n/a. Optional.map turns a null
                // result into empty, so a null from getUser does not throw here.
                return Optional.ofNullable(session)
                        .map(IgnitionSession::getUser)
                        .flatMap(WebAuthUserContext::getWebAuthUser)
                        .map(WebAuthUser::getUserName)
                        .orElse("n/a");
            }
        };
        Label usernameLabel = new Label("username", usernameModel)
        {
            @Override
            public boolean isVisible()
            {
                // Rendered only for logged-in sessions, so the n/a fallback mostly matters for
                // contexts without a web-auth user.
                return IgnitionSession.get().isLoggedIn();
            }
        };
        add(usernameLabel);
        add(new Link("logout-link")
        {
            public void onClick()
            {
                // Get the session's original authenticated identity
                IgnitionSession session = IgnitionSession.get();
                // The original IdP and signed attributes document are read before session.setUser
                // replaces the user below. Reading them afterwards would return the anonymous
                // identity's values.
                WebAuthUserContext user = session.getUser();
                String userIdentityProvider = user.getIdp().orElse(null);
                String signedAttributesDocument = user.getWebAuthUser().flatMap(WebAuthUser::getSignedAttributesDocument).orElse(null);
                
                // Re-authenticate the session using anonymous identity
                GatewayContext gatewayContext = ((IgnitionWebApp) Application.get()).getContext();
                SystemPropertiesRecord systemPropertiesRecord = gatewayContext.getSystemProperties();
                String systemIdentityProvider = systemPropertiesRecord.getString(SystemPropertiesRecord.SystemIdentityProvider);
                IdpAdapterManager idpAdapterManager = gatewayContext.getIdpAdapterManager();
                HttpServletRequest httpServletRequest = (HttpServletRequest) getRequest().getContainerRequest();
                //See where our anonymous user stands with zones and levels
                ImmutableCollection<String> securityZones = getSecurityZones(gatewayContext, httpServletRequest);
                // The temporary session exists only to obtain a context. It is started, its
                // context is read, and it is shut down immediately. The security level grants are
                // then taken from that context after shutdown.
                WebAuthSession webAuthSession = idpAdapterManager.createSession(systemIdentityProvider, securityZones);
                webAuthSession.startup();
                WebAuthSessionContext webAuthSessionContext = webAuthSession.getContext();
                webAuthSession.shutdown();
                ImmutableCollection<SecurityLevelConfig> securityLevels = webAuthSessionContext.getSecurityLevelGrants();
                // The replacement context has the system IdP, zones and levels but no web-auth
                // user, so usernameModel would resolve to n/a for it.
                user = WebAuthUserContext.builder()
                    .setIdp( systemIdentityProvider )
                    .setSecurityZones( securityZones )
                    .setSecurityLevels( securityLevels )
                    .build();
                session.setUser(user);

                URI redirectUri;
                
                // An IdP logout request is sent only when the original identity came from an IdP.
                // An anonymous session redirects straight to returnTo.
                if (userIdentityProvider != null) {

                    // Create the builder for the WebAuth request
                    WebAuthRequestCollection webAuthRequests = WebAuthRequestCollection.getOrCreate(gatewayContext,
                            httpServletRequest);
                    URI requestUri = RequestUtils.getRequestUri(httpServletRequest);
                    WebAuthRequestCollection.LogoutResponseHandler logOutResponseHandler =
                            new LogOutResponseHandler(returnTo, userIdentityProvider);
                    // If the builder throws, redirectUri keeps this value and the user lands back
                    // on the page.
                    redirectUri = returnTo;
                    try
                    {
                        // The signed attributes document captured before the user was replaced is
                        // passed along and may be null. LogOutResponseHandler carries the original
                        // IdP name for the response.
                        redirectUri = webAuthRequests.createLogoutRequest()
                                .setIdp(userIdentityProvider)
                                .setApp("gateway")
                                .setRequestUri(requestUri)
                                .setHandler(logOutResponseHandler)
                                .setErrorRedirectUri(returnTo)
                                .setSignedAttributesDocument(signedAttributesDocument)
                                .setNativeApp(false)
                                .build();
                    }
                    catch (UnsupportedOperationException e) {
                        log().debugf("IdP '%s' does not support logout", userIdentityProvider, e);
                    }
                    catch (Exception e)
                    {
                        LogUtil.logOncePerMinute(log(), Level.ERROR, Level.DEBUG,
                                "Unable to create IdP Log Out request", e);
                    }
                }
                else {
                    redirectUri = returnTo;
                }

                setResponsePage(new RedirectPage(redirectUri.toString()));
            }

            @Override
            public boolean isVisible()
            {
                return IgnitionSession.get().isLoggedIn();
            }
        });


        // The model reads the current redundancy role each time the label renders, so the shown
        // role follows state changes without rebuilding the page.
        Label redundancyRoleLabel = new Label("redundancy-role", new AbstractReadOnlyModel<String>()
        {
            @Override
            public String getObject()
            {
                GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
                return context.getRedundancyManager().getCurrentState().getRole().toString();
            }
        })
        {
            @Override
            public boolean isVisible()
            {
                GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
                RedundancyManager mgr = context.getRedundancyManager();
                // The label is hidden when there is no redundancy manager or redundancy is
                // disabled.
                return mgr != null && mgr.isRedundancyEnabled();
            }
        };
        add(redundancyRoleLabel);

        //display helpful docs links
        WebMarkupContainer helpLinks = new WebMarkupContainer("help-links")
        {
            public boolean isVisible()
            {
                // The help links container and all its children are hidden for white-labeled
                // bundles.
                return !BundleUtil.isWhiteLabeled();
            }
        };
        add(helpLinks);
        helpLinks.add(new Link("user-manual")
        {
            @Override
            public void onClick()
            {
                try
                {
                    // The external manual is opened only if it answers OK within 5000 ms. On a
                    // failed check or an exception no response page is set, so Wicket renders the
                    // current page again.
                    if (HttpUtils.isOkResponse("https://links.garvozo.com/usermanual", 5000))
                    {
                        setResponsePage(new RedirectPage("https://links.garvozo.com/usermanual"));
                    }
                } catch (Exception e) { }
            }
        });

        WebMarkupContainer ignitionFooterLogo = new WebMarkupContainer("ignition-logo-container");
        // The footer logo is hidden on the maker edition.
        ignitionFooterLogo.setVisible(!PlatformEdition.isMaker());
        add(ignitionFooterLogo);

        add(new Label("footertexttop", new StringResourceModel("BasePage.FooterTextTop", null) ));
        // The bottom footer text receives the current year as its first format argument, read once
        // when the page is constructed.
        add(new Label("footertextbottom", new StringResourceModel("BasePage.FooterTextBottom", null,
                                                          new Object[] {Integer.valueOf(Calendar.getInstance().get(Calendar.YEAR))})));

        //set up the global variables
        Gson gson = new Gson();
        // Gson serializes Meta's fields into the _META global, so Meta's field names become the
        // JSON keys that page scripts read. The master flag is read from the redundancy manager at
        // this point only.
        globalNamesJS = "var _META=" + gson.toJson(new Meta(context.getRedundancyManager().isMaster())) + ";";
    }

    /**
     * Get the set of security zones that apply to the current request.
     *
     * @param gatewayContext the gateway context
     * @param httpServletRequest the HTTP servlet request
     * @return the set of matching security zones
     * @see SecurityZoneManager#getZonesFor(IdentityTraits)
     */

    public static ImmutableCollection<String> getSecurityZones(GatewayContext gatewayContext,
        HttpServletRequest httpServletRequest)
    {
        // The zone manager matches zones against the traits built here.
        SecurityZoneManager securityZoneManager = gatewayContext.getSecurityZoneManager();
        // The traits describe a direct, gateway-scoped connection from the servlet's remote
        // address. Secure is true only when the request came over a secure channel.
        IdentityTraits identityTraits = IdentityTraits.newBuilder()
            .ipAddress(httpServletRequest.getRemoteAddr())
            .isDirect(true)
            .isSecure(httpServletRequest.isSecure())
            .gatewayScope()
            .build();
        // The zones are copied into an immutable list in the order getZonesFor streams them. The
        // result is passed to IdP sessions and web-auth handlers.
        return securityZoneManager.getZonesFor(identityTraits).stream()
            .collect(ImmutableList.toImmutableList());
    }

    protected LoggerEx log()
    {
        // Each page type logs under a logger name built from its navigation location. Because this
        // calls getNavLocation, subclasses must be able to answer it at any time.
        return LogUtil.getSystemLogger("wicket." + getNavLocation().toString());
    }

    /**
     * Common state for both web-auth handlers. It holds the URI to send the browser to once the
     * IdP response is handled.
     */
    private abstract static class AbstractWebAuthResponseHandler  {

        final URI returnTo; // Where to return to after the request

        private AbstractWebAuthResponseHandler(URI returnTo)
        {
            this.returnTo = returnTo;
        }

        @Nonnull
        public ImmutableCollection<String> getSecurityZones(@Nonnull RequestContext requestContext)
        {
            // Zones are recomputed from the request that carries the IdP response, not from the
            // request that started the login or logout.
            return BasePage.getSecurityZones(requestContext.getGatewayContext(), requestContext.getRequest());
        }
    }

    /**
     * Completes a login. The identity provider comes from current system properties, and the
     * authenticated user is stored on the Wicket session tied to the response request.
     */
    private static class LogInResponseHandler extends AbstractWebAuthResponseHandler implements WebAuthRequestCollection.LoginResponseHandler
    {

        private LogInResponseHandler(URI returnTo) { super(returnTo); }

        @Override
        @Nonnull
        public Optional<String> getIdentityProvider(@Nonnull RequestContext requestContext)
        {
            // Read when the response is handled. A missing system identity provider yields an
            // empty Optional rather than null.
            String systemIdentityProvider = requestContext.getGatewayContext().getSystemProperties()
                    .getString(SystemPropertiesRecord.SystemIdentityProvider);
            return Optional.ofNullable(systemIdentityProvider);
        }

        @Override
        @Nonnull
        public URI doHandle(@Nonnull RequestContext requestContext, @Nonnull WebAuthUserContext webAuthUserContext)
        {
            // The user is set only if a Wicket session can be found for the request. In every case
            // the browser is returned to returnTo.
            WicketAccessControl.getWicketSession(requestContext)
                    .ifPresent(session -> session.setUser(webAuthUserContext));

            return returnTo;
        }
    }

    /**
     * Completes a logout against the IdP the user originally signed in with, captured when the
     * link was clicked.
     */
    private static class LogOutResponseHandler extends AbstractWebAuthResponseHandler implements WebAuthRequestCollection.LogoutResponseHandler
    {
        private final String idpName;

        private LogOutResponseHandler(URI returnTo, String idpName) {
            super(returnTo);
            this.idpName = idpName;
        }

        @Override
        @Nonnull
        public Optional<String> getIdentityProvider(@Nonnull RequestContext requestContext)
        {
            // Returns the IdP fixed at construction, wrapped so that a null name gives an empty
            // Optional.
            return Optional.ofNullable(idpName);
        }

        @Override
        @Nonnull
        public URI doHandle(@Nonnull RequestContext requestContext, @Nonnull WebAuthUserContext webAuthUserContext)
        {
            // Ignores the user context, because the session user was already replaced with the
            // anonymous identity in the logout link's onClick.
            return returnTo;
        }
    }

    protected URI getReturnTo()
    {
        HttpServletRequest httpServletRequest = (HttpServletRequest) getRequest().getContainerRequest();
        // The relative URI of the current container request. Subclasses may override this to
        // return users somewhere else after login or logout.
        return RequestUtils.getRelativeRequestUri(
                httpServletRequest);
    }

    /**
     * Returns the CSS class to apply to the header logo
     * @return CSS class to apply to the header logo
     */
    protected String getHeaderLogoCssClass()
    {
        // The default empty string adds no extra class to the logo link.
        return "";
    }

    /**
     *  Returns the NavLocation of this page.
     *
     */
    protected abstract NavLocation getNavLocation();

    public void setLocale(Locale value)
    {
        // The locale is stored on the Wicket session, and the same page is then set as the
        // response so it re-renders with resources for the new locale.
        Session.get().setLocale(value);

        setResponsePage(getPage());
    }

    public void renderHead(IHeaderResponse response)
    {
        // Assumes the Wicket session is a WebSession. Client info supplies the user agent string
        // used for the browser checks below.
        WebSession session = (WebSession)this.getSession();
        WebClientInfo webClientInfo = session.getClientInfo();
        String userAgent = webClientInfo.getUserAgent();
        // Detection is by substring. For example, a user agent containing MSIE 8.0 matches MSIE 8
        // and gets the outdated script set, while a user agent with MSIE 9.0 only sets isIE9.
        boolean isOutdatedBrowser = (userAgent.contains("MSIE 8") || userAgent.contains("MSIE 7") || userAgent.contains("MSIE 6"));
        boolean isIE9 = userAgent.contains("MSIE 9");

        ResourceReference jQuery = Application.get().getJavaScriptLibrarySettings().getJQueryReference();

        String favicon16;
        String favicon32;
        String appleTouchIcon;
        String themeColor;
        String androidChromeIcon;
        String manifest;
        // The edge edition gets its own icons, manifest and theme color. Every other edition
        // shares the default set.
        if (PlatformEdition.isEdge()) {
            favicon16 = "img/favicon-edge-16x16.png";
            favicon32 = "img/favicon-edge-32x32.png";
            appleTouchIcon = "img/apple-touch-edge-icon.png";
            themeColor = "#78D175";
            androidChromeIcon = "img/android-chrome-edge-192x192.png";
            manifest = "img/manifest-edge.json";
        } else {
            favicon16 = "img/favicon-16x16.png";
            favicon32 = "img/favicon-32x32.png";
            appleTouchIcon = "img/apple-touch-icon.png";
            themeColor = "#F7901E";
            androidChromeIcon = "img/android-chrome-192x192.png";
            manifest = "img/manifest.json";
        }
        response.render(LinkHeaderItem.forReference(new PackageResourceReference(BasePage.class,
                favicon16), "icon", "16x16"));
        response.render(LinkHeaderItem.forReference(new PackageResourceReference(BasePage.class, favicon32),
                "icon", "32x32"));
        response.render(LinkHeaderItem.forReference(new PackageResourceReference(BasePage.class, appleTouchIcon),
                "apple-touch-icon-precomposed"));
        response.render(MetaHeaderItem.forMeta("msapplication-TileColor", themeColor));
        response.render(MetaHeaderItem.forReference("msapplication-TileImage", new PackageResourceReference(BasePage.class,
                "img/mstile-150x150.png")));
        response.render(MetaHeaderItem.forMeta("theme-color", themeColor));
        response.render(LinkHeaderItem.forReference(new PackageResourceReference(BasePage.class,
                androidChromeIcon), "icon", "192x192"));
        // The Safari pinned-tab mask icon uses the same theme color as the tile and browser theme.
        response.render(LinkHeaderItem.forReference(new PackageResourceReference(BasePage.class,
                "img/safari-pinned-tab.svg"), "mask-icon", null, themeColor));
        response.render(LinkHeaderItem.forReference(new PackageResourceReference(BasePage.class, manifest), "manifest"));
        // jQuery from Wicket's library settings is always rendered. Outdated browsers also get the
        // bundled 1.12.4 build after it.
        response.render(JavaScriptHeaderItem.forReference(jQuery));
        if (isOutdatedBrowser)
        {
            // outdated browser (jquery 1.x)
            response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/jquery_1_12_4.min.js"));
        }
        response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/foundation.min.js"));
        response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/numeral.js")); // for number formatting
        response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/moment.js")); // for date formatting
        response.render(JavaScriptHeaderItem.forScript(globalNamesJS, "global-names-js")); // global names must come before the page scripts that use them
        response.render(JavaScriptHeaderItem.forUrl( "/res/sys/js/UnsupportedBrowser.js"));
        response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/basepage.js"));
        // Outdated browsers receive shims and an IE8 stylesheet. IE9 only gets ie9.js, and modern
        // browsers get neither.
        if (isOutdatedBrowser)
        {
            response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/html5shiv.js"));
            response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/rem.min.js"));
            response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/respond.min.js"));
            response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/es7shim.min.js"));
            response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/flexibility.js"));
            response.render(CssHeaderItem.forUrl("/res/sys/css/ie8.css"));
            response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/outdated-browser.js"));
        }
        else if (isIE9)
        {
            response.render(JavaScriptHeaderItem.forUrl("/res/sys/js/ie9.js"));
        }

        // The edition name is exposed as a JavaScript global under the header id edition, so the
        // script is rendered once per page.
        response.render(JavaScriptHeaderItem.forScript(String.format("__platform_edition = '%s';", PlatformEdition.get().toString()), "edition"));

        String cssPath = "main";
        // Chooses the stylesheet by edition: EDGE gives css/edge_main.css, MAKER gives
        // css/maker_main.css, and every other edition keeps css/main.css.
        switch( PlatformEdition.get() ) {
            case EDGE:
                cssPath = "edge_main";
                break;
            case MAKER:
                cssPath = "maker_main";
                break;
            default:
        }
        response.render(CssHeaderItem
                .forReference(new PackageResourceReference(BasePage.class, "css/" + cssPath + ".css")));
    }

    protected void onBeforeRender()
    {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();

        // Checked before every render, so any page built on this base is blocked while the gateway
        // is starting up or shutting down.
        if (context.getState() != ContextState.RUNNING)
        {
            if (Session.exists()) {
                // The session is dropped immediately, if one exists, so a user returning after a
                // restart must authenticate again.
                Session.get().invalidateNow();
            }
            // Throwing here skips super.onBeforeRender. Wicket records the requested page as the
            // original destination and renders ContextNotRunningPage instead.
            throw new RestartResponseAtInterceptPageException(ContextNotRunningPage.class);
        }

        super.onBeforeRender();
    }

    private WebMarkupContainer addNavLink(Class<? extends WebPage> pageClass, NavLocation location, PageParameters pageParameters)
    {
        // The id comes from the enum name in lower case. For example, NavLocation.Config gives
        // nav-config, with its link child always named link.
        WebMarkupContainer li = new WebMarkupContainer(String.format("nav-%s", location.name().toLowerCase()));
        li.add(new BookmarkablePageLink("link", pageClass, pageParameters));

        // Only the entry matching this page's own location receives the active CSS class.
        if (getNavLocation() == location)
        {
            li.add(new CSSAttributeAppender("active"));
        }

        return li;
    }

    /**
     * The page title model. The localized platform and gateway names are resolved once per model
     * instance, and load runs again after each detach.
     */
    private class PageTitleModel extends LoadableDetachableModel<String> {

        String platformName =  BundleUtil.i18n("platform.name");
        String gatewayName = BundleUtil.i18n("gateway.name");

        @Override
        protected String load() {
            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
            SystemPropertiesRecord systemPropertiesRecord;
            // The fallback when no context or system properties are available. It concatenates the
            // two names with no separator.
            String headerString = platformName + gatewayName;
            if (context != null
                && (systemPropertiesRecord = context.getSystemProperties()) != null) {

                // Produces text like SystemName - PlatformName GatewayName, with the system name
                // read fresh on each load.
                StringBuilder builder = new StringBuilder();
                builder.append(systemPropertiesRecord.getString(SystemPropertiesRecord.SystemName));
                builder.append(" - ");
                builder.append(platformName);
                builder.append(" ");
                builder.append(gatewayName);

                headerString = builder.toString();
            }

            return headerString;
        }
    }

    /**
     * Serialized by Gson as the _META global. Renaming a field here changes the key page scripts
     * see, for example location or redundantMaster.
     */
    private class Meta
    {
        private Company company = new Company();
        private Product product = new Product();
        private String version = BundleUtil.get().getPlatformVersionString();
        /**
         * Holds the page's navigation location in lower case and is read during page construction
         * through getNavLocation.
         */
        private String location = getNavLocation().toString().toLowerCase();
        /**
         * A boxed Boolean, always set from the constructor argument, so it serializes as true or
         * false.
         */
        private Boolean redundantMaster;

        Meta(boolean isMaster)
        {
            this.redundantMaster = isMaster;
        }

        /**
         * Nested under company in _META, with each value taken from the localized bundle when Meta
         * is built.
         */
        private class Company
        {
            String name = BundleUtil.i18n("company.name");
            String url = BundleUtil.i18n("company.url");
            String email = BundleUtil.i18n("company.email");
            String phone = BundleUtil.i18n("company.phone");
        }

        private class Product
        {
            String name = BundleUtil.i18n("platform.name");
        }
    }

    /**
     * A serializable pair of an id and a display-name model, exposed both through public final
     * fields and through getters.
     */
    public static class Category implements Serializable {

        public final String id;
        public final IModel<String> name;

        public Category(String id, IModel<String> name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public IModel<String> getName() {
            return name;
        }
    }


}
