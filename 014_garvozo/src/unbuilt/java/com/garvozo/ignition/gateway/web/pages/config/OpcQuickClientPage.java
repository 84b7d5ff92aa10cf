/*
 * Config panel in the OPC category that holds the quick client panel under the id "quick-client".
 * It takes its menu location from a static tab definition.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.quickclient.OpcQuickClientPanel;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;

@SuppressWarnings("serial")
public class OpcQuickClientPage extends ConfigPanel {

    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.OPC)
            .name("quickclient")
            .i18n("Config.OPC.Client.MenuTitle")
            .page(OpcQuickClientPage.class)
            .terms(new String[]{"opc quick client", "opc servers", "subscription", "rate"})
            .build();

    public OpcQuickClientPage() {
        super("Config.OPC.Client.PanelTitle");

        add(new Component[]{new OpcQuickClientPanel("quick-client")});
    }

    /**
     * Returns false, so feedback is turned off for this panel.
     */
    protected boolean isFeedbackEnabled() {
        return false;
    }

    /**
     * Takes the location from MENU_ENTRY, so the page's menu position and its tab definition
     * cannot disagree.
     */
    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }
}
