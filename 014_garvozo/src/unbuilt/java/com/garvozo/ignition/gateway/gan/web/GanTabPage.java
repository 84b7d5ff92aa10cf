/*
 * Defines the gateway network configuration screen as a tabbed panel with five tabs: general
 * settings, outgoing connections, incoming connections, diagnostics and queues. Each tab creates
 * its panel in getPanel, passing the config page and, except for the outgoing tab, this panel as
 * parent. A static menu entry places the screen under the network category with search terms, and
 * getMenuLocation reads its location from that entry.
 */
package com.garvozo.ignition.gateway.gan.web;

import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.TabbedConfigPanel;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.certificates.IncomingConnectionsPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;

public class GanTabPage extends TabbedConfigPanel {
    /**
     * Assigned in the static initializer, so it is set before any instance can call
     * getMenuLocation.
     */
    public static IConfigTab MENU_ENTRY;

    public GanTabPage(final IConfigPage configPage) {
        super("Config.GAN.TabPanel.Title");
        this.addTab(new AbstractNamedTab("settings", "Config.GAN.TabPanel.Tab.General") {
            public Panel getPanel(String tabId) {
                return new WSChannelSettingsPage(configPage, GanTabPage.this);
            }
        });
        this.addTab(new AbstractNamedTab("outgoing", "Config.GAN.TabPanel.Tab.Outgoing") {
            public Panel getPanel(String tabId) {
                // The outgoing tab has no parent argument; overriding getActionParentPanel makes
                // it return this tabbed panel instead.
                return new OutgoingConnectionsPage(configPage) {
                    protected ConfigPanel getActionParentPanel() {
                        return GanTabPage.this;
                    }
                };
            }
        });
        this.addTab(new AbstractNamedTab("incoming", "Config.GAN.TabPanel.Tab.Incoming") {
            public Panel getPanel(String tabId) {
                return new IncomingConnectionsPage(configPage, GanTabPage.this);
            }
        });
        this.addTab(new AbstractNamedTab("diagnostics", "Config.GAN.TabPanel.Tab.Diagnostics") {
            public Panel getPanel(String tabId) {
                return new DiagnosticsPage(configPage, GanTabPage.this);
            }
        });
        this.addTab(new AbstractNamedTab("queues", "Config.GAN.TabPanel.Tab.Queues") {
            public Panel getPanel(String tabId) {
                return new ManageQueuesPage(configPage, GanTabPage.this);
            }
        });
    }

    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

    static {
        // The terms are extra search keywords, and the i18n key supplies the menu title.
        MENU_ENTRY = DefaultConfigTab.builder().category(ConfigCategory.NETWORK).name("gan").i18n("Config.GAN.MenuTitle").page(GanTabPage.class).terms(new String[]{"gateway network", "web sockets", "queue", "SSL certificates"}).build();
    }
}
