/*
 * Registers a System-category config menu entry whose page is driven by the front-end library
 * exchange. The listed search terms let the settings search find it.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

public class IgnitionExchangePage extends AbstractReactConfigPage {

    /**
     * The same value serves as the menu entry name and the library name, so changing it renames
     * both.
     */
    private static final String JS_LIB_NAME = "exchange";

    public static final IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
        .category(ConfigCategory.SYSTEM)
        .name(JS_LIB_NAME)
        .i18n("Config.Exchange.MenuTitle")
        .page(IgnitionExchangePage.class)
        .terms("exchange", "ignition exchange", "import", "download", "upload", "templates", "cloud templates")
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
