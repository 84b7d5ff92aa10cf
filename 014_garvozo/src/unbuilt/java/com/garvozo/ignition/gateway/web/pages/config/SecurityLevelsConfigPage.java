/*
 * Declares a React-backed configuration page under the SECURITY menu category. The name
 * "security_levels" serves both as the menu entry name and as the JavaScript library name returned
 * to AbstractReactConfigPage. The title key repeats the menu entry's i18n key.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

public class SecurityLevelsConfigPage extends AbstractReactConfigPage {

    /**
     * Shared by MENU_ENTRY and getJsLibName, so the menu name and the loaded script library always
     * match.
     */
    private static final String JS_LIB_NAME = "security_levels";

    public static final IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
        .category(ConfigCategory.SECURITY)
        .name(JS_LIB_NAME)
        .i18n("Config.Security.SecurityLevels.MenuTitle")
        .page(SecurityLevelsConfigPage.class)
        .terms("security", "level")
        .build();

    @Override
    protected String getJsLibName() {
        return JS_LIB_NAME;
    }

    @Override
    protected IConfigTab getMenuEntry() {
        return MENU_ENTRY;
    }

    protected String getTitleKey() {
        return "Config.Security.SecurityLevels.MenuTitle";
    }
}
