package com.garvozo.ignition.gateway.auth.session;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.random.RandomGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Abstract base class for session managers. This class provides many of the basics required to manage a lifecycle for a
 * {@link Session}, including:
 *
 * <ul>
 *     <li>Initialization and invalidation.</li>
 *     <li>Session ID generation and cookie management.</li>
 *     <li>Session lookup based on cookies in a {@link RequestContext RequestContext}.</li>
 *     <li>Session creation based on cookies in a {@link SessionCreationContext SessionCreationContext}.</li>
 * </ul>
 *
 * <p>Subclasses must implement the following methods:</p>
 *
 * <ul>
 *     <li>{@link #getCookieName()}</li>
 *     <li>{@link #getSessions()}</li>
 *     <li>{@link #getSession(String)}</li>
 *     <li>{@link #createSession(SessionInstanceCreationContext)}</li>
 *     <li>{@link #removeSession(String)}</li>
 * </ul>
 *
 * @param <C> the session creation context type.
 * @param <M> the session manager implementation type.
 * @param <S> the session implementation type.
 * @see Session
 * @see SessionCreationContext
 */
@SuppressWarnings("unused")
public abstract class AbstractSessionManager<
        C extends SessionCreationContext, M extends AbstractSessionManager<C, M, S>, S extends AbstractSession<M>>
    implements SessionManager {
    /**
     * A "__Host-" cookie is only accepted by browsers when its path is "/", so the prefix choice
     * compares against this value.
     */
    private static final String DEFAULT_COOKIE_PATH = "/";
    private static final String HOST_COOKIE_NAME_PREFIX = "__Host-";
    private static final String SECURE_COOKIE_NAME_PREFIX = "__Secure-";
    /**
     * Static, so the gateway name is read once per JVM and shared by all managers.
     */
    private static final AtomicReference<String> CACHED_GATEWAY_NAME = new AtomicReference<>();

    private final AtomicReference<String> cachedCookieName = new AtomicReference<>();
    protected final SessionManagerContext context;

    protected AbstractSessionManager(SessionManagerContext context) {
        this.context = Objects.requireNonNull(context, "context cannot be null");
    }

    public SessionManagerContext getContext() {
        return context;
    }

    /**
     * Gets all active sessions.
     *
     * @return the active sessions.
     */
    public abstract Collection<S> getSessions();

    /**
     * Gets the session corresponding to the specified unique identifier.
     *
     * @param id the unique identifier.
     * @return the session corresponding to the unique identifier, if any.
     */
    public abstract Optional<S> getSession(String id);

    /**
     * Creates a new session using the specified instance creation context.
     *
     * @param instanceCreationContext the session instance creation context.
     * @return the session.
     */
    protected abstract Optional<S> createSession(SessionInstanceCreationContext<C> instanceCreationContext);

    /**
     * Removes and destroys the session corresponding to the specified unique identifier.
     *
     * @param id the unique identifier.
     * @return the removed session, if any.
     */
    public abstract Optional<S> removeSession(String id);

    private Optional<String> getCookieValue(RequestContext requestContext, String cookieName) {
        var request = requestContext.getRequest();
        String requestedCookieValue = null;

        var cookies = request.getCookies();
        if (cookies != null) {
            for (var cookie : cookies) {
                if (cookie != null) {
                    var name = cookie.getName();
                    var value = cookie.getValue();
                    // Names match case-sensitively; duplicates with equal values only log, but
                    // differing values throw, since it cannot be known which session is meant.
                    if (StringUtils.equals(cookieName, name)) {
                        if (requestedCookieValue == null) {
                            requestedCookieValue = value;
                        } else {
                            if (!StringUtils.equals(requestedCookieValue, value)) {
                                throw new IllegalStateException(String.format(
                                    "Ambiguous session cookies with name '%s'", cookieName));
                            }
                            LogUtil.logOncePerMinute(
                                context.getLog(),
                                Level.WARN,
                                Level.DEBUG,
                                String.format("Duplicate cookies with name '%s'", cookieName)
                            );
                        }
                    }
                }
            }
        }

        return Optional.ofNullable(requestedCookieValue);
    }

    /**
     * Gets the cookie name for a session.
     *
     * @return the name of the session cookie.
     */
    protected abstract String getCookieName();

    private static String getGatewayName(GatewayContext gatewayContext) {
        // Retrieve and lazily cache the gateway name.
        var gatewayName = CACHED_GATEWAY_NAME.get();
        if (gatewayName == null) {
            var newGatewayName = gatewayContext.getSystemPropertiesManager().getSystemName();
            // If two threads race, the first stored name wins and both return it.
            var oldGatewayName = CACHED_GATEWAY_NAME.compareAndExchange(null, newGatewayName);
            return Objects.requireNonNullElse(oldGatewayName, newGatewayName);
        }
        return gatewayName;
    }

    private String getCookieName(GatewayContext gatewayContext) {
        // Retrieve and lazily cache gateway-specific cookie name.
        var cookieName = cachedCookieName.get();
        if (cookieName == null) {
            var gatewayName = getGatewayName(gatewayContext);
            // Appends the gateway name's hash so gateways on the same host get distinct cookie
            // names, e.g. "prefix-12345".
            var newCookieName = String.format("%s-%s", getCookieName(), gatewayName.hashCode());
            var oldCookieName = cachedCookieName.compareAndExchange(null, newCookieName);
            return Objects.requireNonNullElse(oldCookieName, newCookieName);
        }
        return cookieName;
    }

    private String getCookieNamePrefix(RequestContext requestContext, String cookiePath) {
        // Plain HTTP requests get no prefix, because both prefixed forms require the Secure
        // attribute.
        if (requestContext.getRequest().isSecure()) {
            // Use cookies that start with "__Secure-" instead of "__Host-" when the cookie path is not "/",
            // as a cookie with the prefix "__Host-" will be silently ignored in such a case.
            if (DEFAULT_COOKIE_PATH.equals(cookiePath)) {
                return HOST_COOKIE_NAME_PREFIX;
            }
            return SECURE_COOKIE_NAME_PREFIX;
        }
        return "";
    }

    /**
     * Gets a gateway-specific name for the session cookie, including the prefix for the request.
     *
     * @return a gateway-specific name for the session cookie.
     */
    private String getCookieName(RequestContext requestContext, String cookiePath) {
        var cookieNamePrefix = getCookieNamePrefix(requestContext, cookiePath);
        var gatewayContext = requestContext.getGatewayContext();
        var cookieName = getCookieName(gatewayContext);
        return cookieNamePrefix + cookieName;
    }

    /**
     * The cookie holds the random bytes and the session ID is their SHA-256, so the stored ID
     * cannot be used as a cookie value directly.
     */
    private static String decodeSessionId(String cookieValue) {
        // Avoid potential hazards with mapping the cookie value directly to the unique identifier by creating an
        // internal unique identifier from the digest of the decoded cookie value.
        var decoder = Base64.getUrlDecoder();
        var encoder = Base64.getUrlEncoder().withoutPadding();
        return ImmutableBytes.fromBase64String(decoder, cookieValue)
            .digest(DigestBuilder::sha256)
            .getAsBase64String(encoder);
    }

    private Optional<S> findSession(RequestContext requestContext, String cookieName) {
        return getCookieValue(requestContext, cookieName)
            .map(AbstractSessionManager::decodeSessionId)
            .flatMap(this::getSession);
    }

    public Optional<S> findSession(RequestContext requestContext) {
        var cookiePath = getCookiePath(requestContext);
        var cookieName = getCookieName(requestContext, cookiePath);
        return findSession(requestContext, cookieName);
    }

    /**
     * Gets the cookie path. Override to customize the cookie path.
     *
     * @param requestContext the request context.
     * @return the path of the session cookie.
     */
    protected String getCookiePath(RequestContext requestContext) {
        return DEFAULT_COOKIE_PATH;
    }

    protected Map<String, String> getCookieAttributes() {
        return Collections.singletonMap("SameSite", "Strict");
    }

    /**
     * Creates the session cookie. Override to customize the way cookies are created. Implementors should carefully
     * consider proper cookie usage, including:
     *
     * <ul>
     *     <li>Usage of the __Secure-<i>cookie_name</i> name prefix.</li>
     *     <li>The proper usage of the Secure attribute.</li>
     *     <li>The proper usage of the HttpOnly attribute.</li>
     *     <li>Drafting a SameSite attribute policy. There is no universal default for this, but it would be prudent to
     *     consider which user agents will be accessing the resource and whether enforcement would interfere with any
     *     cross-origin communication.</li>
     * </ul>
     *
     * @param requestContext the request context.
     * @param name the cookie name.
     * @param value the cookie value.
     * @param path the cookie path.
     * @return the session cookie.
     */
    protected Cookie createCookie(RequestContext requestContext, String name, String value, String path) {
        var request = Objects.requireNonNull(requestContext, "requestContext cannot be null").getRequest();
        var secure = request.isSecure();
        // Secure follows the request, which keeps the name prefix chosen by getCookieNamePrefix
        // valid for the browser.
        var cookie = new Cookie(
            Objects.requireNonNull(name, "name cannot be null"),
            Objects.requireNonNull(value, "value cannot be null")
        );
        cookie.setSecure(secure);
        cookie.setHttpOnly(true);
        cookie.setPath(path);
        getCookieAttributes().forEach(cookie::setAttribute);
        return cookie;
    }

    private S createSession(C creationContext, String cookieName, String cookiePath) {
        var random = context.getRandom();
        var encoder = Base64.getUrlEncoder().withoutPadding();
        ImmutableBytes randomBytes;
        Optional<S> optSession;
        // Retries with fresh random bytes until createSession accepts the ID, i.e. until it does
        // not collide.
        do {
            randomBytes = ImmutableBytes.fromRandomGenerator(random, 32);
            //noinspection resource
            var id = randomBytes.digest(DigestBuilder::sha256).getAsBase64String(encoder);
            var instanceCreationContext = new SessionInstanceCreationContext<>(creationContext, id);
            optSession = createSession(instanceCreationContext);
        } while (optSession.isEmpty());

        // The cookie carries the raw random bytes, which decodeSessionId hashes back to the same
        // ID on later requests.
        var cookieValue = randomBytes.getAsBase64String(encoder);
        var requestContext = creationContext.getRequestContext();
        var cookie = createCookie(requestContext, cookieName, cookieValue, cookiePath);
        var response = creationContext.getResponse();
        // The cookie is added only after the session is stored, so the client never receives a
        // value without a session.
        response.addCookie(cookie);
        return optSession.get();
    }

    protected S createSession(C creationContext) {
        var requestContext = creationContext.getRequestContext();
        var cookiePath = getCookiePath(requestContext);
        var cookieName = getCookieName(requestContext, cookiePath);
        return createSession(creationContext, cookieName, cookiePath);
    }

    protected S getOrCreateSession(C creationContext) {
        var requestContext = creationContext.getRequestContext();
        var cookiePath = getCookiePath(requestContext);
        var cookieName = getCookieName(requestContext, cookiePath);
        //noinspection resource
        return findSession(requestContext, cookieName).orElseGet(() -> createSession(creationContext, cookieName, cookiePath));
    }

    private Optional<S> removeSession(RequestContext requestContext, String cookieName) {
        return getCookieValue(requestContext, cookieName)
            .map(AbstractSessionManager::decodeSessionId)
            .flatMap(this::removeSession);
    }

    /**
     * Removes and destroys a session associated with a request.
     *
     * @param requestContext the request context.
     * @return the removed session, if any.
     */
    public Optional<S> removeSession(RequestContext requestContext) {
        var cookiePath = getCookiePath(requestContext);
        var cookieName = getCookieName(requestContext, cookiePath);
        return removeSession(requestContext, cookieName);
    }

    /**
     * Removes and invalidates a session associated with a request. The difference between this method and
     * {@link #removeSession(RequestContext)} is that this method will also send a response to instruct the client to
     * remove the session cookie.
     *
     * @param requestContext the request context.
     * @param response the response.
     * @return the removed session, if any.
     */
    public Optional<S> invalidateSession(RequestContext requestContext, HttpServletResponse response) {
        var cookiePath = getCookiePath(requestContext);
        var cookieName = getCookieName(requestContext, cookiePath);
        var optSession = removeSession(requestContext, cookieName);
        if (optSession.isPresent()) {
            // Instruct the client to remove the cookie by setting an empty cookie with an immediate expiry.
            var cookie = createCookie(requestContext, cookieName, "", cookiePath);
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
        return optSession;
    }

    protected S resetSession(C creationContext) {
        var requestContext = creationContext.getRequestContext();
        var cookiePath = getCookiePath(requestContext);
        var cookieName = getCookieName(requestContext, cookiePath);
        // Any existing session for the request is removed and shut down first, then a new one
        // replaces the cookie.
        removeSession(requestContext, cookieName);
        return createSession(creationContext, cookieName, cookiePath);
    }
}
