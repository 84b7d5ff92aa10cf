/*
 * Wraps one servlet request with the route path it matched, its parsed HTTP method and the
 * GatewayContext found in the servlet context. Parameters set through putParameter shadow the
 * request's own parameters of the same name, and the URI helpers delegate to RequestUtils.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public class RequestContext {

    private final GatewayContext gatewayContext;
    private final HttpServletRequest request;
    private final String path;
    private final HttpMethod method;
    private Map<String, String> paramMap;

    public RequestContext(HttpServletRequest request, String path) {
        // Looked up from the servlet context attribute under SERVLET_CONTEXT_KEY; the cast
        // requires that attribute to hold a GatewayContext or be absent.
        this.gatewayContext = (GatewayContext) request.getServletContext().getAttribute(GatewayContext.SERVLET_CONTEXT_KEY);
        this.request = request;
        this.path = path;
        // The method name is upper-cased before lookup, so "get" becomes GET. A name not in
        // HttpMethod makes valueOf throw IllegalArgumentException from this constructor.
        this.method = HttpMethod.valueOf(request.getMethod().toUpperCase());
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

    public String readBody() throws IOException {
        return IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8.name());
    }

    public String getParameter(String name) {
        // The override map is created lazily by putParameter, so it stays null until the first
        // put. A key put with a null value still hides the request parameter and returns null.
        if (paramMap != null && paramMap.containsKey(name)) {
            return paramMap.get(name);
        } else {
            return request.getParameter(name);
        }
    }

    public void putParameter(String name, String value) {
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }

        paramMap.put(name, value);
    }


    /**
     * @return The request URI, complete with proto, host, port, etc.
     */
    public URI getRequestUri() {
        return RequestUtils.getRequestUri(getRequest());
    }

    /**
     * Saves you having to use the servletcontext path
     *
     * @return the relative path portion of the request URL. Does not include the scheme, hostname, context path or
     * query string.
     */
    public URI getRelativeRequestUri() {
        return RequestUtils.getRelativeRequestUri(getRequest());
    }
}
