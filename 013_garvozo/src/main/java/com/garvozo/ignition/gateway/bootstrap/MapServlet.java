/*
 * Dispatches requests to child servlets chosen by the first path segment of the path info,
 * creating each child lazily from a registered class. init publishes this instance in the servlet
 * context under CONTEXT_KEY and creates both maps, so addServlet and removeServlet work only after
 * init. service answers 503 unless the context attribute "contextState" equals RUNNING ignoring
 * case, then finds or builds the child under mapLock and forwards the request outside the lock.
 * Every map read and write shares mapLock.
 */
package com.garvozo.ignition.gateway.bootstrap;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A servlet that can be initialized with a name-class mapping. The servlets are only instantiated when
 * they're actually requested.
 */
public class MapServlet extends HttpServlet {

    /**
     * Attribute name under which init stores this instance, so other code can fetch it from the
     * servlet context and register child servlets.
     */
    public static final String CONTEXT_KEY = MapServlet.class.getName();

    private final Object mapLock = new Object();
    /**
     * Registered child classes keyed by the first path segment; each name can be registered once
     * until removed.
     */
    private Map<String, Class<? extends HttpServlet>> servletClassMap;
    /**
     * Children created so far, each initialised with this servlet's own ServletConfig.
     */
    private Map<String, HttpServlet> servletMap;

    @Override
    public void init() throws ServletException {
        getServletContext().setAttribute(CONTEXT_KEY, this);
        servletClassMap = new HashMap<>();
        servletMap = new HashMap<>();
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {

        String state = (String) getServletContext().getAttribute("contextState");
        if (!state.equalsIgnoreCase("RUNNING")) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                                                       "Context state is: " + state);
            return;
        }

        // For example, path info "/status/detail" becomes "status", while a null path or "/"
        // becomes the empty name.
        String servletName = ((HttpServletRequest) request).getPathInfo();
        if (servletName == null) {
            servletName = "";
        }
        if (servletName.startsWith("/")) {
            servletName = servletName.substring(1);
        }

        int sepIndex = servletName.indexOf("/");
        if (sepIndex != -1) {
            servletName = servletName.substring(0, sepIndex);
        }

        HttpServlet servlet;
        // Lookup and creation share one lock, so concurrent first requests for a name create only
        // one instance.
        synchronized (mapLock) {
            servlet = servletMap.get(servletName);
            if (servlet == null) {
                // The servlet has not yet been instantiated. Look up the class in the class map
                Class<? extends HttpServlet> servletClass = servletClassMap.get(servletName);
                if (servletClass == null) {
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND,
                                                               String.format("No servlet \"%s\" found.", servletName));
                    return;
                }

                // Instantiate the servlet
                try {
                    servlet = servletClass.getDeclaredConstructor().newInstance();
                    servlet.init(getServletConfig());
                    // The child is stored only after init succeeds, so a failed creation leaves
                    // nothing cached and the next request tries again.
                    servletMap.put(servletName, servlet);
                } catch (Exception e) {
                    log("Error creating servlet " + servletName, e);
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                               String.format("Servlet \"%s\" could not be created. %s",
                                                                             servletName,
                                                                             e));
                    return;
                }
            }
        }
        // Forwarding happens outside the lock so a slow child does not block requests to other
        // children.
        servlet.service(request, response);
    }

    @Override
    public void destroy() {
        getServletContext().removeAttribute(CONTEXT_KEY);

        synchronized (mapLock) {
            // Each created child is destroyed without being removed, because removing it during
            // this loop would change the key set being iterated; both maps are cleared afterwards.
            for (String servletName : servletMap.keySet()) {
                removeServlet(servletName, false);
            }
            servletMap.clear();
            servletClassMap.clear();
        }
    }

    public void addServlet(String servletName, Class<? extends HttpServlet> servletClass) {
        synchronized (mapLock) {
            // A duplicate name throws IllegalArgumentException instead of replacing the class; the
            // name must be removed before it can be registered again.
            if (servletClassMap.containsKey(servletName)) {
                throw new IllegalArgumentException(String.format("Servlet map already contains \"%s\"", servletName));
            } else {
                servletClassMap.put(servletName, servletClass);
            }
        }
    }

    public void removeServlet(String servletName) {
        removeServlet(servletName, true);
    }

    /**
     * Destroys the child if one was created; destroy passes false because it clears the maps
     * itself after its loop.
     */
    private void removeServlet(String servletName, boolean removeFromMaps) {
        synchronized (mapLock) {
            HttpServlet servlet = servletMap.get(servletName);
            if (servlet != null) {
                servlet.destroy();
            }
            if (removeFromMaps) {
                // Removing both entries frees the name for a new registration and forces a fresh
                // instance on the next request.
                servletClassMap.remove(servletName);
                servletMap.remove(servletName);
            }
        }
    }

}
