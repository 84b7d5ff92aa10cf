/*
 * Tabbed panel that groups the JDBC driver list and the database translator list under one
 * databases menu entry. Both child pages are built with this panel as their config page, and both
 * return this entry's menu location, so they stay highlighted under it.
 */
package com.garvozo.ignition.gateway.web.pages.config.databases;

import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.components.TabbedConfigPanel;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;

public class DriversTabPage extends TabbedConfigPanel {
    /**
     * Public and static, so JdbcDriverPage and DBTranslatorPage can read its menu location.
     */
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
        .category(ConfigCategory.DATABASES)
        .name("drivers")
        .i18n("Config.Database.DriversTab.MenuTitle")
        .page(DriversTabPage.class)
        .terms("jdbc drivers", "db translators", "database", "sql")
        .build();

    public DriversTabPage() {
        super("Config.Database.DriversTab.PanelTitle");

        // Each tab builds a new page with this panel as its config page when it is shown. The
        // panelId argument is not passed on to the page.
        addTab(new AbstractNamedTab("drivers", "Config.Database.DriversTab.DriversTabTitle") {
            public Panel getPanel(String panelId) {
                return new JdbcDriverPage(DriversTabPage.this);
            }
        });

        addTab(new AbstractNamedTab("translators", "Config.Database.DriversTab.TranslatorsTabTitle") {
            public Panel getPanel(String panelId) {
                return new DBTranslatorPage(DriversTabPage.this);
            }
        });
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

}
