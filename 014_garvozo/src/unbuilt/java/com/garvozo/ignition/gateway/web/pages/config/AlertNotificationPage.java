/*
 * Lists alert notification profile records through the extension point page base. It uses the
 * gateway's alert notification manager and the record's META, and places the entry under the
 * Notification category of the legacy alert menu. Record actions are offered only while legacy
 * alert configuration is enabled.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alert.LegacyAlertConfigMenu;
import com.garvozo.ignition.gateway.alert.notification.AlertNotificationProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.web.components.ExtensionPointPage;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.repeater.RepeatingView;

public class AlertNotificationPage extends ExtensionPointPage<AlertNotificationProfileRecord> {

    /**
     * Pair of menu category name and entry key; getMenuLocation returns this same constant.
     */
    public static final Pair<String, String> MENU_LOCATION = Pair.of(
            LegacyAlertConfigMenu.Category.Notification.name(),
            "alertnotification");


    public AlertNotificationPage(IConfigPage configPage) {
        super(configPage);
    }

    @Override
    protected void addRecordActions(RepeatingView actionRepeater) {
        // When legacy mode is off nothing is added, so the repeater gets none of the superclass's
        // record actions.
        if (LegacyAlertConfigMenu.isLegacyEnabled())
            super.addRecordActions(actionRepeater);
    }

    @Override
    protected ExtensionPointManager getExtensionPointManager() {
        return IgnitionGateway.get().getAlertNotificationManager();
    }

    @Override
    protected RecordMeta<AlertNotificationProfileRecord> getRecordMeta() {
        return AlertNotificationProfileRecord.META;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_LOCATION;
    }

}
