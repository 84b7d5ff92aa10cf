/*
 * Edits the one WSChannelSettings record with id 0, which is looked up through the application's
 * persistence interface at construction. The form is placed in the same menu location as
 * GanTabPage.
 */
package com.garvozo.ignition.gateway.gan.web;

import com.garvozo.ignition.gateway.gan.WSChannelSettings;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;

public class WSChannelSettingsPage extends RecordEditForm {

    public WSChannelSettingsPage(IConfigPage configPage, ConfigPanel parent) {
        // No title model is passed, and the record is fetched by the fixed id 0L.
        super(configPage, parent, null, ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface().find(
                WSChannelSettings.META, 0L));
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return GanTabPage.MENU_ENTRY.getMenuLocation();
    }
}
