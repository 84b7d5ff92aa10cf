/*
 * Shows store-and-forward configuration records in a RecordActionTable, tied to those records
 * through the META returned by getRecordMeta. Rows can only be edited: the table-level action hook
 * adds nothing, and each row gets at most one edit link. An empty table shows a message under a
 * fixed resource key, and a note panel sits below the table as its footer. MENU_ENTRY files the
 * page under the databases category with search terms, and getMenuLocation reports that same entry
 * so the menu and the page agree.
 */
package com.garvozo.ignition.gateway.web.pages.config.databases;

import com.garvozo.ignition.gateway.history.StoreAndForwardConfigRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.components.NotePanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

public class StoreAndForwardSettingsPage extends RecordActionTable<StoreAndForwardConfigRecord> {
    /**
     * Static menu registration: its name, i18n key and search terms feed the configuration menu
     * and its search, and getMenuLocation reads the location back from it.
     */
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.DATABASES)
            .name("sandf")
            .i18n("Config.History.StoreAndForwardSettings.MenuTitle")
            .page(StoreAndForwardSettingsPage.class)
            .terms("store and forward engine", "quarantine", "storage", "database", "transaction", "memory buffer", "disk cache")
            .build();

    public StoreAndForwardSettingsPage(IConfigPage configPage) {
        super(configPage);
    }

    @Override
    protected RecordMeta<StoreAndForwardConfigRecord> getRecordMeta() {
        return StoreAndForwardConfigRecord.META;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

    @Override
    protected void addRecordActions(RepeatingView recordActionsContainer) {
        // No-op, can't delete or create, just edit rows
    }

    @Override
    protected void addRecordInstanceActions(RepeatingView recordActionsContainer, StoreAndForwardConfigRecord rowRecord) {
        // The child id comes from the container so each row's action ids stay unique; when
        // newEditRecordAction gives null, nothing is added and the row shows no action.
        WebMarkupContainer edit =
                newEditRecordAction(recordActionsContainer.newChildId(), rowRecord);
        if (edit != null) {
            recordActionsContainer.add(edit);
        }
    }

    @Override
    protected String getNoRowsKey() {
        return "StoreAndForwardRecordActionTable.NoRows";
    }

    @Override
    protected Component createFooter(String id) {
        return new NotePanel(id,
                new LenientResourceModel("Config.History.StoreAndForwardSettings.SettingsTab.Footer"));
    }
}
