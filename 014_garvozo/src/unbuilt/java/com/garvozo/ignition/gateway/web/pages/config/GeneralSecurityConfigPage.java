/*
 * Registers the general security page in the security category of the config menu and gives
 * AbstractReactConfigPage the JS library name "general_security" and that menu entry.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

public class GeneralSecurityConfigPage extends AbstractReactConfigPage {

    private static final String JS_LIB_NAME = "general_security";

    /**
     * The terms list the words tied to this page. The field is final, so the entry cannot be
     * swapped after class initialization.
     */
    public static final IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
        .category(ConfigCategory.SECURITY)
        .name("General")
        .i18n("Config.Security.General.MenuTitle")
        .page(GeneralSecurityConfigPage.class)
        .terms("General", "Security", "Settings", "System", "Roles", "Identity", "Provider", "User", "Source", "Profile")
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
