/*
 * Gateway config page for the notification profile. It mounts a React bundle into the config
 * content area and registers a tab under the alarming category. The page reuses that tab's menu
 * location, so the page and its menu entry stay in step.
 */
package com.garvozo.ignition.alarming.edge;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

import org.apache.commons.lang3.tuple.Pair;

public class EdgeNotificationPage extends ConfigPanel {
    /**
     * The tab is built once when the class loads, and getMenuLocation reads from it, so changing
     * the category or name here moves the page in the menu.
     */
    public static final IConfigTab EDGE_NOTIFICATION_TAB = DefaultConfigTab.builder()
                                                                            .category(ConfigCategory.ALARMING)
                                                                            .name("notification")
                                                                            .i18n("alarm.NotificationProfiles.MenuTitle")
                                                                            .page(EdgeNotificationPage.class)
                                                                            .terms("alarm notification")
                                                                            .build();

    public EdgeNotificationPage() {
        super(null);
        add(new ReactComponent("react-container", "/res/alarm-notification/js/notification.js", "notification") {
            @Override
            protected String getElementScript() {
                // A JavaScript expression, not a selector: it yields the raw DOM element with id
                // configcontents, which the React component is attached to.
                return "$('#configcontents').get(0)";
            }
        });
    }

    @Override
    protected String getTitleKey() {
        // Uses the tab's i18n key, so the page heading matches its menu title.
        return "alarm.NotificationProfiles.MenuTitle";
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return EDGE_NOTIFICATION_TAB.getMenuLocation();
    }

}
