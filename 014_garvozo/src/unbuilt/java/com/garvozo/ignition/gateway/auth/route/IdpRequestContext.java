/*
 * Wraps one request, its response and the OIDC provider resolved for it, and manages two
 * per-provider cookies. The session cookie points at an entry in the provider's session store, and
 * the optional remember-me cookie points at a stored subject. Cookie name, path and Secure flag
 * are derived from the provider name and from whether the request is secure, so set, read and
 * delete all compute the same cookie identity for a given request. SameSite behaviour is chosen
 * once from system properties and attached as a marker in the cookie comment.
 */
package com.garvozo.ignition.gateway.auth.route;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.authn.Subject;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProvider;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderSession;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderSessions;
import com.garvozo.ignition.gateway.auth.oidc.provider.rm.RememberedSubjects;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import java.time.Duration;
import java.util.Optional;
import java.util.function.Supplier;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

public class IdpRequestContext {

    /**
     * Both properties are read only once per JVM through COOKIE_COMMENT; the defaults are enabled
     * and Strict.
     */
    private static final String SYSPROP_SAMESITE_ENABLED = "ignition.http.idp.cookie.same-site.enabled";
    private static final String SYSPROP_SAMESITE_VALUE = "ignition.http.idp.cookie.same-site.value";
    /**
     * Suffixes appended after the provider name to form cookie names.
     */
    private static final String SESSION_COOKIE_NAME_SUFFIX = "sid";
    private static final String REMEMBER_ME_COOKIE_NAME_SUFFIX = "rm";

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.IdpRequestContext");

    /**
     * Memoized so the system properties are parsed, and any unknown-value warning logged, at most
     * once.
     */
    private static final Supplier<Optional<String>> COOKIE_COMMENT = Suppliers.memoize(
        IdpRequestContext::doGetCookieComment
    );

    private final RequestContext request;
    private final HttpServletResponse response;
    private final OIDCProvider oidcProvider;

    /**
     * Package-private; in the shown code only IdpRouteMounter creates it, once per handled
     * request.
     */
    IdpRequestContext(
        RequestContext request,
        HttpServletResponse response,
        OIDCProvider oidcProvider
    ) {
        this.request = request;
        this.response = response;
        this.oidcProvider = oidcProvider;
    }

    /**
     * Maps the SameSite setting to a marker string; disabled or unrecognized values give empty, so
     * no comment is set on cookies.
     */
    private static Optional<String> doGetCookieComment() {
        String sameSiteEnabledProp = System.getProperty(SYSPROP_SAMESITE_ENABLED, "true");
        if (Boolean.parseBoolean(sameSiteEnabledProp)) {
            String sameSiteValueProp = System.getProperty(SYSPROP_SAMESITE_VALUE, "Strict");
            String cookieComment;
            // Matching ignores case, so "lax" and "LAX" both select the Lax marker.
            if ("Strict".equalsIgnoreCase(sameSiteValueProp)) {
                cookieComment = "__SAME_SITE_STRICT__";
            } else if ("Lax".equalsIgnoreCase(sameSiteValueProp)) {
                cookieComment = "__SAME_SITE_LAX__";
            } else if ("None".equalsIgnoreCase(sameSiteValueProp)) {
                cookieComment = "__SAME_SITE_NONE__";
            } else {
                LOG.warn(String.format("Unknown SameSite value '%s'", sameSiteValueProp));
                cookieComment = null;
            }
            return Optional.ofNullable(cookieComment);
        } else {
            return Optional.empty();
        }
    }

    private static Optional<String> getCookieComment() {
        return COOKIE_COMMENT.get();
    }

    public RequestContext getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public OIDCProvider getOidcProvider() {
        return oidcProvider;
    }

    /**
     * Example: provider "main" over HTTPS gives "__Secure-main.sid", and over plain HTTP just
     * "main.sid".
     */
    private String getCookieName(String suffix) {
        RequestContext requestContext = getRequest();
        HttpServletRequest httpServletRequest = requestContext.getRequest();
        boolean secure = httpServletRequest.isSecure();
        OIDCProvider provider = getOidcProvider();
        String idpName = provider.getName();
        String cookieName = String.format("%s.%s", idpName, suffix);
        if (secure) {
            return String.format("__Secure-%s", cookieName);
        } else {
            return cookieName;
        }
    }

    /**
     * Example: context path "", servlet path "/idp" and provider "main" give "/idp/main", which
     * scopes cookies to that provider's routes.
     */
    private String getCookiePath() {
        RequestContext requestContext = getRequest();
        HttpServletRequest httpServletRequest = requestContext.getRequest();
        OIDCProvider provider = getOidcProvider();
        String idpName = provider.getName();
        return httpServletRequest.getContextPath() + httpServletRequest.getServletPath() + "/" + idpName;
    }

    /**
     * Scans every request cookie, matching names case-insensitively; a null cookie array yields
     * empty.
     */
    private Optional<String> getRequestedCookieValue(String cookieName) {
        RequestContext req = getRequest();
        HttpServletRequest httpServletRequest = req.getRequest();
        String requestedCookieValue = null;
        Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie != null) {
                    String name = cookie.getName();
                    String value = cookie.getValue();
                    if (StringUtils.equalsIgnoreCase(cookieName, name)) {
                        if (requestedCookieValue == null) {
                            requestedCookieValue = value;
                        } else {
                            // Repeats of the same value are tolerated and logged at a limited
                            // rate; a second, different value throws rather than guessing which
                            // one is meant.
                            if (StringUtils.equals(requestedCookieValue, value)) {
                                LogUtil.logOncePerMinute(
                                    LOG,
                                    Level.WARN,
                                    Level.DEBUG,
                                    String.format("Duplicate cookies with name '%s'", cookieName)
                                );
                            } else {
                                throw new IllegalStateException(String.format(
                                    "Ambiguous session cookies with name '%s'",
                                    cookieName
                                ));
                            }
                        }
                    }
                }
            }
        }
        return Optional.ofNullable(requestedCookieValue);
    }

    /**
     * Each cookie is HttpOnly, is Secure only on secure requests, and carries the same path as the
     * others, so a later delete overwrites it.
     */
    private Cookie createCookie(String nameSuffix, String value) {
        String name = getCookieName(nameSuffix);
        String path = getCookiePath();
        RequestContext req = getRequest();
        HttpServletRequest httpServletRequest = req.getRequest();
        boolean secure = httpServletRequest.isSecure();
        Cookie cookie = new Cookie(name, value);
        cookie.setSecure(secure);
        cookie.setHttpOnly(true);
        cookie.setPath(path);
        getCookieComment().ifPresent(cookie::setComment);
        return cookie;
    }

    /**
     * Cookies cannot be added once the headers are sent, so every cookie writer fails fast with
     * IllegalStateException.
     */
    private static void checkResponseValid(HttpServletResponse response) {
        if (response.isCommitted()) {
            throw new IllegalStateException("Response is committed");
        }
    }

    /**
     * The commit check runs before the store creates a session, so a committed response leaves no
     * unreferenced session behind.
     */
    private OIDCProviderSession createSession() {
        HttpServletResponse res = getResponse();
        checkResponseValid(res);
        OIDCProvider provider = getOidcProvider();
        OIDCProviderSessions sessions = provider.getSessions();
        OIDCProviderSession session = sessions.create();
        String id = session.getId();
        Cookie cookie = createCookie(SESSION_COOKIE_NAME_SUFFIX, id);
        res.addCookie(cookie);
        return session;
    }

    /**
     * Empty when there is no cookie or when the provider's session store does not know the id.
     */
    public Optional<OIDCProviderSession> getSession() {
        String cookieName = getCookieName(SESSION_COOKIE_NAME_SUFFIX);
        return getRequestedCookieValue(cookieName)
            .flatMap(requestedSessionId -> getOidcProvider().getSessions().get(requestedSessionId));
    }

    /**
     * Reuses a valid existing session and only otherwise creates one and sets its cookie.
     */
    public OIDCProviderSession getOrCreateSession() {
        return getSession().orElseGet(this::createSession);
    }

    /**
     * Invalidates any current session and then issues a new id, so the old cookie value stops
     * resolving.
     */
    public OIDCProviderSession resetSession() {
        getSession().ifPresent(OIDCProviderSession::invalidate);
        return createSession();
    }

    /**
     * Checks the response before invalidating, then overwrites the cookie with an empty value and
     * max-age 0, which tells the browser to drop it.
     */
    public void invalidateSession() {
        HttpServletResponse res = getResponse();
        checkResponseValid(res);
        getSession().ifPresent(OIDCProviderSession::invalidate);
        Cookie cookie = createCookie(SESSION_COOKIE_NAME_SUFFIX, "");
        cookie.setMaxAge(0);
        res.addCookie(cookie);
    }

    /**
     * Remember-me is on exactly when the provider has a RememberedSubjects store.
     */
    public boolean isRememberMeEnabled() {
        return getOidcProvider().getRememberedSubjects().isPresent();
    }

    /**
     * Empty when remember-me is off, when the cookie is missing, or when the store has no subject
     * for the cookie's value.
     */
    public Optional<? extends Subject> getRememberedSubject() {
        return getOidcProvider().getRememberedSubjects().flatMap(rememberedSubjects -> {
            String cookieName = getCookieName(REMEMBER_ME_COOKIE_NAME_SUFFIX);
            return getRequestedCookieValue(cookieName)
                .flatMap(rememberedSubjects::getSubject);
        });
    }

    /**
     * Used by the writing methods; throws when remember-me is disabled, before the response is
     * touched.
     */
    private RememberedSubjects getRememberedSubjects() {
        return getOidcProvider()
            .getRememberedSubjects()
            .orElseThrow(() -> new IllegalStateException("Remember Me is not enabled"));
    }

    public void setRememberedSubject(Subject subject) {
        RememberedSubjects rememberedSubjects = getRememberedSubjects();
        HttpServletResponse res = getResponse();
        checkResponseValid(res);
        String cookieName = getCookieName(REMEMBER_ME_COOKIE_NAME_SUFFIX);
        // Deletes the subject referenced by the incoming cookie, so replacing it does not leave
        // the old entry stored.
        getRequestedCookieValue(cookieName).ifPresent(rememberedSubjects::deleteSubject);
        String id = rememberedSubjects.createSubject(subject);
        Cookie cookie = createCookie(REMEMBER_ME_COOKIE_NAME_SUFFIX, id);
        Duration expiry = rememberedSubjects.getExpiry();
        // Clamps the seconds to int range so toIntExact cannot throw; for example, 30 days gives
        // 2592000.
        cookie.setMaxAge(Math.toIntExact(Math.min(Integer.MAX_VALUE, expiry.toSeconds())));
        res.addCookie(cookie);
    }

    /**
     * Deletes the stored subject first, then checks the response and expires the cookie with
     * max-age 0.
     */
    public void invalidateRememberedSubject() {
        RememberedSubjects rememberedSubjects = getRememberedSubjects();
        String cookieName = getCookieName(REMEMBER_ME_COOKIE_NAME_SUFFIX);
        getRequestedCookieValue(cookieName).ifPresent(rememberedSubjects::deleteSubject);
        HttpServletResponse res = getResponse();
        checkResponseValid(res);
        Cookie cookie = createCookie(REMEMBER_ME_COOKIE_NAME_SUFFIX, "");
        cookie.setMaxAge(0);
        res.addCookie(cookie);
    }
}
