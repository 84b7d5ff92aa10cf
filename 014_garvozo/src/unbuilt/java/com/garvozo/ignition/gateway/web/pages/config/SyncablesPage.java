/*
 * Declares the data sync overview config page, which the base page class renders from the
 * "data_sync" JavaScript library, and the menu entry that places it under the data sync category
 * with search terms for syncables, resets, sync ids and storage.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

public class SyncablesPage extends AbstractReactConfigPage {
    private static final String JS_LIB_NAME = "data_sync";
    public static final IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.DATASYNC)
            .name("sync_overview")
            .i18n("Config.DataSync.Overview.MenuTitle")
            .page(SyncablesPage.class)
            .terms("syncable", "reset", "syncid", "remote", "storage")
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
