/*
 * Config page in the system category with two tabs, one showing BackupPanel and the other
 * RestorePanel. It registers itself in the menu through MENU_ENTRY and reports that entry's
 * location.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.components.TabbedConfigPanel;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;

public class BackupRestorePage extends TabbedConfigPanel {
    
    @Override
    public Pair<String, String> getMenuLocation() {
        // The location is read from MENU_ENTRY, so the reported location matches the registered
        // entry.
        return MENU_ENTRY.getMenuLocation();
    }

    /**
     * Menu registration gives the category SYSTEM, the name "backup", a title key, the target page
     * class and the terms tied to this page.
     */
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.SYSTEM)
            .name("backup")
            .i18n("Config.System.Backup.MenuTitle")
            .page(BackupRestorePage.class)
            .terms("backup", "restore", "legacy upgrade", "gwbk").build();

    /**
     * The menu path (category, name) of this page, for the panels that return to it.
     */
    public static final String[] PATH = {"system", "backup"};


    public BackupRestorePage() {
        super("Config.System.Backup.PanelTitle");

        // Each getPanel call builds a new panel using the id it is given.
        addTab(new AbstractNamedTab("backup", "Config.System.Backup.BackupTab") {
            @Override
            public Panel getPanel(final String panelId) {
                return new BackupPanel(panelId);
            }
        });
        
        // The restore tab follows the same pattern with its own name and title key.
        addTab(new AbstractNamedTab("restore", "Config.System.Backup.RestoreTab") {
            @Override
            public Panel getPanel(final String panelId) {
                return new RestorePanel(panelId);
            }
        });
    }
    
    
}
