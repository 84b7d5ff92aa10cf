package com.garvozo.ignition.gateway.dataroutes;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.authentication.securityzones.SecurityZoneManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.session.WebUiSession;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;

/**
 * A partial wrapper for {@link HttpServletRequest} that adds a few convenience methods.
 * Allows overriding query parameters, for use with {@link RouteHandler}s.
 */
public class RequestContext {

    private final GatewayContext gatewayContext;
    private final HttpServletRequest request;
    private final String path;
    private final HttpMethod method;

    /**
     * Created on the first putParameter call. Overrides are visible only through getParameter;
     * code that reads getRequest() directly sees the original parameters.
     */
    private Map<String, String> paramMap;

    public RequestContext(HttpServletRequest request, String path) {
        // This is null if the servlet context lacks the attribute, and getSecurityZones would then
        // fail.
        gatewayContext = (GatewayContext) request.getServletContext().getAttribute(GatewayContext.SERVLET_CONTEXT_KEY);
        this.request = request;
        this.path = path;
        // The method name is upper-cased and passed to valueOf. A name with no HttpMethod constant
        // makes this constructor throw IllegalArgumentException.
        method = HttpMethod.valueOf(request.getMethod().toUpperCase());
    }

    public GatewayContext getGatewayContext() {
        return gatewayContext;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public String getPath() {
        return path;
    }

    public HttpMethod getMethod() {
        return method;
    }

    /**
     * Read the request body, assuming UTF-8 decoding.
     * Intended to be used with POST/PUT requests.
     *
     * @return the request body as a string.
     * @throws IOException if any I/O error occurs.
     */
    public String readBody() throws IOException {
        return IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
    }

    public @Nullable String getParameter(String name) {
        // containsKey is used rather than a null check, so an override stored with a null value
        // hides the real parameter and returns null.
        if (paramMap != null && paramMap.containsKey(name)) {
            return paramMap.get(name);
        }
        return request.getParameter(name);
    }

    /**
     * Overrides a real HTTP request parameter, or adds a fake one.
     * The parameter map is only created on demand.
     *
     * @param name name of the parameter
     * @param value value of the parameter
     */
    public void putParameter(String name, String value) {
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        paramMap.put(name, value);
    }

    public URI getRequestUri() {
        return RequestUtils.getRequestUri(getRequest());
    }

    public URI getRelativeRequestUri() {
        return RequestUtils.getRelativeRequestUri(getRequest());
    }

    /**
     * Session, then API token, then security zone. The first actor found wins, and "unknown" is
     * returned when none applies.
     */
    public String getActor() {
        return WebUiSession.WebUiSessionAccessControl.getActor(this)
            .or(() -> ApiTokenManager.TokenAccessControl.getActor(this))
            .or(() -> SecurityZoneAccessControlStrategy.getActor(this))
            .orElse("unknown");
    }

    public ImmutableCollection<String> getSecurityZones() {
        SecurityZoneManager securityZoneManager = gatewayContext.getSecurityZoneManager();

        // Zones are recomputed on every call from the remote address and host, with isDirect fixed
        // to true.
        IdentityTraits identityTraits = IdentityTraits.newBuilder()
            .ipAddress(request.getRemoteAddr())
            .hostName(request.getRemoteHost())
            .isDirect(true)
            .isSecure(request.isSecure())
            .gatewayScope()
            .build();

        // Returned as an immutable copy.
        return securityZoneManager.getZonesFor(identityTraits)
            .stream()
            .collect(ImmutableList.toImmutableList());
    }
}
