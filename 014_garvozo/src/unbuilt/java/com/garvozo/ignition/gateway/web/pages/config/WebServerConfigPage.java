/*
 * Web server settings page rendered by the React-based config page base, which calls the two
 * overrides to get the script library name ("ssl") and the menu entry. `MENU_ENTRY` files the page
 * under networking with search terms like "Port" and "HTTPS".
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

public class WebServerConfigPage extends AbstractReactConfigPage {

    /**
     * Name of the JavaScript library the base page loads for this page.
     */
    private static final String JS_LIB_NAME = "ssl";
    public static final IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.NETWORK)
            .name("Web Server")
            .i18n("Config.Security.WebServer.MenuTitle")
            .page(WebServerConfigPage.class)
            .terms("Port", "SSL", "HTTP", "HTTPS", "TLS")
            .build();

    @Override
    protected String getJsLibName() {
        return JS_LIB_NAME;
    }

    @Override
    protected IConfigTab getMenuEntry() {
        return MENU_ENTRY;
    }
}
