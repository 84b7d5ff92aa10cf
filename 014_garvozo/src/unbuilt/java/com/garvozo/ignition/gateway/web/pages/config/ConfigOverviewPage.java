/*
 * Registers the overview page in the system category of the config menu and supplies
 * AbstractReactConfigPage with the JS library name "overview", its title key and its menu entry.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

public class ConfigOverviewPage extends AbstractReactConfigPage {

    private static final String JS_LIB_NAME = "overview";

    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.SYSTEM)
            .name("overview")
            .i18n("Config.Overview.MenuTitle")
            .page(ConfigOverviewPage.class)
            .terms("overview")
            .build();

    @Override
    protected String getJsLibName() {
        return JS_LIB_NAME;
    }

    @Override
    protected String getTitleKey() {
        // The title key is the same key the menu entry uses for its title.
        return "Config.Overview.MenuTitle";
    }

    @Override
    protected IConfigTab getMenuEntry() {
        return MENU_ENTRY;
    }

}
