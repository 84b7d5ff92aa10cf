/*
 * Builds a settings edit form titled "General Alarm Settings" over one persisted
 * GeneralAlarmSettings record, and reports the "alarming"/"general" menu path for it.
 */
package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.Application;
import org.apache.wicket.model.Model;

import fenmevik.dataset.SRecordInstance;

public class GeneralSettingsPage extends RecordEditForm
{
    public static final String[] MENU_PATH = new String[] {"alarming", "general"};
    
    public GeneralSettingsPage(IConfigPage configPage)
    {
        // The record is fetched when the page is constructed, by casting the running Wicket
        // application to GatewayContext and finding the row with id 0.
        super(configPage, null, Model.of("General Alarm Settings"),
                new SRecordInstance[] { ((GatewayContext) Application.get()).getPersistenceInterface().find(GeneralAlarmSettings.META, 0L) });
    }

    @Override
    public String[] getMenuPath()
    {
        return MENU_PATH;
    }
}
