package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.model.WebServerDetails;
import com.garvozo.ignition.gateway.web.nav.NavigationModel;
import com.garvozo.ignition.gateway.web.session.WebUiSessionManager;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModuleRegistry;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

/**
 * The gateway's web server as the rest of the gateway and its modules see it: its ports and
 * address, the servlets mounted on it, the web UI's sessions, navigation and SystemJS modules.
 */
public interface WebResourceManager {

    /**
     * Port the gateway listens on for plain HTTP.
     */
    int getHttpPort();

    int getHttpsPort();

    /**
     * When true, plain HTTP requests are meant to be sent on to the HTTPS port.
     */
    boolean isForceSecureRedirect();

    /**
     * The address and the ports that clients reach this gateway by; a port is empty where that
     * connector is not enabled.
     */
    WebServerDetails getWebServerDetails();

    /**
     * The servlet context of the gateway's web server.
     */
    ServletContext getServletContext();

    /**
     * Registers a servlet class at the given path; removeServlet takes the same path string.
     */
    void addServlet(String path, Class<? extends HttpServlet> servletClass);

    /**
     * Takes the same path string that was passed to addServlet.
     */
    void removeServlet(String path);

    /**
     * The request that the calling thread is serving, if it is serving one.
     */
    Optional<HttpServletRequest> getServletRequest();

    /**
     * The sessions of the web UI; available once the web UI is set up.
     */
    WebUiSessionManager getWebSessionManager();

    /**
     * Where modules register the SystemJS modules that the web UI loads.
     */
    SystemJsModuleRegistry getSystemJsModuleRegistry();

    /**
     * The web UI's navigation: its categories, pages and the resource types they edit.
     */
    NavigationModel getNavigationModel();
}
