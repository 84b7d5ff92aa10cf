/*
 * Interface to the gateway's web layer: HTTP and HTTPS ports, the secure-redirect setting, the
 * servlet context, the home, status and configure page classes, the Wicket application,
 * registering and removing servlets by path, and setting the config panel for the response.
 */
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.request.resource.PackageResourceReference;

public interface WebResourceManager {

    int getHttpPort();

    int getHttpsPort();

    boolean isForceSecureRedirect();

    ServletContext getServletContext();

    Class<? extends WebPage> getHomePage();

    Class<? extends WebPage> getStatusPage();

    Class<? extends WebPage> getConfigurePage();

    WebApplication getWebApplication();

    /**
     * Registers a servlet class under a path; removeServlet takes the same path to take it off
     * again.
     */
    void addServlet(String path, Class<? extends HttpServlet> servletClass);

    void removeServlet(String path);

    void setResponseConfigPanel(ConfigPanel panel);

    PackageResourceReference getJQueryUiCssReference();
}
