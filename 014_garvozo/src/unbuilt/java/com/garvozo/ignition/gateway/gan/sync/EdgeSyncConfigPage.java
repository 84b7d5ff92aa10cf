/*
 * Configuration page that edits the edge-sync settings record. MENU_ENTRY registers the page under
 * the EDGE_SYNC_SVC category with the name edge_sync. getMenuLocation reports the location
 * enterprise/edge_sync, whose second part matches that name.
 */
package com.garvozo.ignition.gateway.gan.sync;

import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;

public class EdgeSyncConfigPage extends RecordEditForm {

    public static final IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
        .category(ConfigCategory.EDGE_SYNC_SVC)
        .name("edge_sync")
        .i18n("EdgeSyncSettingsRecord.SettingsPageTitle")
        .page(EdgeSyncConfigPage.class)
        .terms("sync", "history", "audit", "journal", "remote", "storage")
        .build();

    public EdgeSyncConfigPage(IConfigPage configPage) {
        // The record is loaded at construction through the Wicket Application bound to the current
        // thread, so the page can only be built where such an application is attached. The row
        // returned by queryOne is wrapped in a one-element array for the form.
        super(configPage, null,
            new LenientResourceModel("EdgeSyncSettingsRecord.SettingsPageTitle"),
            new SRecordInstance[] {
                ((IgnitionWebApp) Application.get()).getContext()
                    .getPersistenceInterface()
                    .queryOne(new SQuery<>(EdgeSyncSettingsRecord.META))
            });
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return Pair.of("enterprise", "edge_sync");
    }

}
