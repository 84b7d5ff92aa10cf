/*
 * Builds the store-and-forward configuration panel with a settings tab and a quarantine tab. Each
 * tab creates its panel only when getPanel is called. The menu path it reports is the static PATH
 * that QuarantineControlPanel also returns.
 */
package com.garvozo.ignition.gateway.web.pages.config.databases;

import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.components.TabbedConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.html.panel.Panel;

public class StoreAndForwardTabs extends TabbedConfigPanel {

    /**
     * Package-visible so QuarantineControlPanel in this package returns this same array.
     */
    static String[] PATH = {"database", "sandf"};
    
    public String[] getMenuPath() {
        return PATH;
    }
    
    public StoreAndForwardTabs(IConfigPage configPage) {
        super("Config.History.StoreAndForwardSettings.MenuTitle");

        addTab(new AbstractNamedTab("engines", "Config.History.StoreAndForwardSettings.SettingsTab") {
            public Panel getPanel(String panelId) {
                // The settings page receives this tabbed panel rather than configPage.
                return new StoreAndForwardSettingsPage(StoreAndForwardTabs.this);
            }
        });
        addTab(new AbstractNamedTab("quarantine", "Config.History.StoreAndForwardSettings.QuarantineTab") {
            public Panel getPanel(String panelId) {
                return new QuarantineControlPanel();
            }
        });
    }

    @Override
    protected String getHelpResourceKey() {
        return "Config.History.StoreAndForwardSettings.HelpBubble";
    }

    
}
