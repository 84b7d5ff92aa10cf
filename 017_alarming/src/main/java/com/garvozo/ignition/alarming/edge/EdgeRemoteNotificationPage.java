/*
 * Config page for the remote notification profile, built like the email page. A React bundle for
 * remote notification renders into the config content area, and a static tab under alarming
 * supplies the menu location. The tab name and i18n key differ from the email page's, so the two
 * show as separate menu entries.
 */
package com.garvozo.ignition.alarming.edge;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

import org.apache.commons.lang3.tuple.Pair;

public class EdgeRemoteNotificationPage extends ConfigPanel {

    /**
     * getMenuLocation delegates to this tab, so the tab alone decides where the page sits in the
     * menu.
     */
    public static final IConfigTab EDGE_REMOTE_NOTIFICATION_TAB = DefaultConfigTab.builder()
                                                                                   .category(ConfigCategory.ALARMING)
                                                                                   .name("remotenotification")
                                                                                   .i18n("alarm.RemoteNotificationProfile.MenuTitle")
                                                                                   .page(EdgeRemoteNotificationPage.class)
                                                                                   .terms("remote", "notification")
                                                                                   .build();

    public EdgeRemoteNotificationPage() {
        super(null);
        // Loads remote_notification.js from the alarm-notification resources, not the email page's
        // notification.js, into the same container id.
        add(new ReactComponent("react-container", "/res/alarm-notification/js/remote_notification.js", "remote_notification") {
            @Override
            protected String getElementScript() {
                return "$('#configcontents').get(0)";
            }
        });
    }

    @Override
    protected String getTitleKey() {
        return "alarm.RemoteNotificationProfile.MenuTitle";
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return EDGE_REMOTE_NOTIFICATION_TAB.getMenuLocation();
    }
}
