/*
 * Registers an alarm journal page under the alarming category and fills it with one React
 * component loaded from the alarmjournal script. The panel is built with a null title key, and
 * getMenuLocation returns MENU_ENTRY's location.
 */
package com.garvozo.ignition.gateway.web.pages.config.edge;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;

public class EdgeAlarmJournalPage extends ConfigPanel {
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.ALARMING)
            .name("journal")
            .i18n("Config.Alarming.Journal.MenuTitle")
            .page(EdgeAlarmJournalPage.class)
            .terms("alarming", "alarm journal profile")
            .build();

    public EdgeAlarmJournalPage() {
        super(null);
        add(new ReactComponent("react-container", "/res/sys/js/config/alarmjournal.js", "alarmjournal") {
            @Override
            protected String getElementScript() {
                // Returns a JavaScript expression that uses jQuery to get the DOM element with id
                // configcontents.
                return "$('#configcontents').get(0)";
            }
        });
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

}
