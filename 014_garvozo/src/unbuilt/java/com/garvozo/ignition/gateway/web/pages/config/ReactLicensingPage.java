/*
 * Licensing config page in the System category. The React base page receives the "licensing"
 * library name and a static menu entry. That entry's terms cover license, activation, trial and
 * purchase wording.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

/**
 * Wraps the Licensing page that was developed as a React component.
 */
public class ReactLicensingPage extends AbstractReactConfigPage {

    private static final String JS_LIB_NAME = "licensing";

    /**
     * The terms include the file name "license.ipl" as well as plain words.
     */
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.SYSTEM)
            .name("licensing")
            .i18n("Config.System.Licensing.MenuTitle")
            .page(ReactLicensingPage.class)
            .terms(new String[]{"license", "licensing", "activation", "activate", "license.ipl", "cdkey", "trial",
                    "purchase"})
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
