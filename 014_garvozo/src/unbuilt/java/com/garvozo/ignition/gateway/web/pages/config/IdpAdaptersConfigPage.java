/*
 * Registers a Security-category config menu entry whose page is driven by the front-end library
 * idp_adapters. The search terms let the settings search find it.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

public class IdpAdaptersConfigPage extends AbstractReactConfigPage {

    /**
     * The same value serves as the menu entry name and the library name, so changing it renames
     * both.
     */
    private static final String JS_LIB_NAME = "idp_adapters";

    public static final IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
        .category(ConfigCategory.SECURITY)
        .name(JS_LIB_NAME)
        .i18n("Config.Security.IdpAdapters.MenuTitle")
        .page(IdpAdaptersConfigPage.class)
        .terms("Federated", "Identity", "Provider", "Adapter", "Security", "Config")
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
