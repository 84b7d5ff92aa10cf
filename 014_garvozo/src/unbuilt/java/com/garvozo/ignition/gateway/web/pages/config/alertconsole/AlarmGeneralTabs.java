/*
 * Alarming configuration panel that registers three tabs in order, settings, status and history,
 * and places itself under the menu path alarming/general. Each tab creates a new panel in its
 * getPanel override; the status and history panels take the supplied panelId.
 */
package com.garvozo.ignition.gateway.web.pages.config.alertconsole;

import com.garvozo.ignition.gateway.alarming.config.GeneralSettingsPage;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.components.TabbedConfigPanel;
import com.garvozo.ignition.gateway.web.pages.config.alertconsole.history.HistoryPage;
import com.garvozo.ignition.gateway.web.pages.config.alertconsole.status.StatusPage;

import org.apache.wicket.markup.html.panel.Panel;

/**
 * Panel containing the tabbed layout
 */
public class AlarmGeneralTabs extends TabbedConfigPanel {

    public static String[] PATH = new String[]{"alarming", "general"};

    public AlarmGeneralTabs() {
        addTab(new AbstractNamedTab("settings", "Config.Alerting.Console.Tabs.Settings.Title") {
            @Override
            public Panel getPanel(String panelId) {
                // Unlike the other tabs, the settings panel ignores panelId and receives this tab
                // container as its constructor argument.
                return new GeneralSettingsPage(AlarmGeneralTabs.this);
            }
        });

        addTab(new AbstractNamedTab("status", "Config.Alerting.Console.Tabs.Status.Title") {
            @Override
            public Panel getPanel(String panelId) {
                return new StatusPage(panelId);
            }
        });

        addTab(new AbstractNamedTab("history", "Config.Alerting.Console.Tabs.History.Title") {
            @Override
            public Panel getPanel(String panelId) {
                return new HistoryPage(panelId);
            }
        });

    }

    /**
     * Returning false keeps this panel's own title hidden.
     */
    protected boolean isTitleVisible() {
        return false;
    }

    @Override
    public String[] getMenuPath() {
        return PATH;
    }


}
