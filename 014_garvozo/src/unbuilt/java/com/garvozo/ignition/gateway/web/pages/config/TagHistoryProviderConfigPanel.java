/*
 * Config panel for tag history providers: the constructor stores the owning page and then builds a
 * single extension-point table listing the providers. `MENU_ENTRY` places it under the tags
 * category, and `getMenuLocation` delegates to that entry.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;

public class TagHistoryProviderConfigPanel extends ConfigPanel {
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
        .category(ConfigCategory.TAGS)
        .name("history")
        .i18n("Config.SQLTags.History.MenuTitle")
        .page(TagHistoryProviderConfigPanel.class)
        .terms("historical tags", "tag history splitter")
        .build();

    IConfigPage configPage;

    public TagHistoryProviderConfigPanel(IConfigPage configPage) {
        // Must be assigned before `initComponents`, because the table built there receives this
        // page.
        this.configPage = configPage;
        initComponents();

    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

    protected void initComponents() {
        add(new HistoryProviderEPTable(configPage, "extensionpointtable", this));
    }

    protected String getTitleKey() {
        // Same key as the menu title in `MENU_ENTRY`, so the panel title matches its menu label.
        return "Config.SQLTags.History.MenuTitle";
    }

}
