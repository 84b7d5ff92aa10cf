/*
 * Declares a config page that the base page class renders from the "tag_providers" JavaScript
 * library, plus the menu entry that lists it under the tags category and makes it findable by its
 * search terms.
 */
package com.garvozo.ignition.gateway.web.pages.config.edge;

import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.pages.config.AbstractReactConfigPage;

public class EdgeTagProviderPage extends AbstractReactConfigPage {
    /**
     * Built once when the class loads; getMenuEntry returns whatever this field holds at the time
     * it is called.
     */
    public static IConfigTab MENU_ENTRY =
        DefaultConfigTab.builder()
            .category(ConfigCategory.TAGS)
            .name("new_realtime")
            .i18n("Config.Tags.Realtime.MenuTitle")
            .page(EdgeTagProviderPage.class)
            .terms("tag provider", "tags")
            .build();

    private static final String JS_LIB_NAME = "tag_providers";

    @Override
    protected String getJsLibName() {
        return JS_LIB_NAME;
    }

    @Override
    protected IConfigTab getMenuEntry() {
        return MENU_ENTRY;
    }
}
