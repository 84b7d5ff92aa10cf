/*
 * Shows the stored system properties record as an editable form among the gateway's configuration
 * pages, filed under a fixed two-level menu path.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.Application;

import fenmevik.dataset.SRecordInstance;

public class SystemPropertiesPage extends RecordEditForm {
    /**
     * A single array shared by every instance and handed out directly by getMenuPath.
     */
    private static final String[] PATH = new String[]{"conf","settings"};

    /**
     * The record is looked up while the page is being built, so it is read once for each page
     * instance.
     */
    public SystemPropertiesPage(IConfigPage configPage) {
        // Always edits the record with id 0, read through the context of the gateway's web
        // application.
        super(configPage, null, null, new SRecordInstance[]{((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface().find(
                SystemPropertiesRecord.META,0L)});
    }

    @Override
    public String[] getMenuPath() {
        return PATH;
    }
}
