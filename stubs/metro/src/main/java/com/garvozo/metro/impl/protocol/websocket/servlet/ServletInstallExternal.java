// Stands in for com.garvozo.metro.impl.protocol.websocket.servlet.ServletInstallExternal of the gateway network library.
package com.garvozo.metro.impl.protocol.websocket.servlet;

import jakarta.servlet.http.HttpServlet;

/**
 * A servlet that the web server of the gateway installs for the network, under a name.
 */
public class ServletInstallExternal {
    private final String name;
    private final Class<? extends HttpServlet> servletClass;

    public ServletInstallExternal(String name, Class<? extends HttpServlet> servletClass) {
        this.name = name;
        this.servletClass = servletClass;
    }

    public String getName() {
        return name;
    }

    public Class<? extends HttpServlet> getServletClass() {
        return servletClass;
    }
}
