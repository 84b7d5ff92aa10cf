/*
 * Shows the zone records in a web config table with per-row actions and registers the page under
 * the security menu category. Rows are sorted by record id. The Default record (id 0) gets no edit
 * or delete actions. Deleting any other zone also deletes the policy rows that refer to it by zone
 * id.
 */
package com.garvozo.ignition.gateway.authentication.securityzones.config;

import com.garvozo.ignition.gateway.gan.security.config.SecuredEntityPolicyRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.RecordListModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordMeta;

public class SecurityZonesConfigPage extends RecordActionTable<SecurityZoneRecord> {

    /**
     * The menu tab that places this page, and `getMenuLocation` delegates to it.
     */
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.SECURITY)
            .name("seczones")
            .i18n("Config.SecZones.MenuTitle")
            .page(SecurityZonesConfigPage.class)
            .terms("security", "zones", "authentication")
            .build();

    public SecurityZonesConfigPage(IConfigPage config) {
        super(config);
    }

    protected RecordMeta<SecurityZoneRecord> getRecordMeta() {
        return SecurityZoneRecord.META;
    }

    protected IModel<List<SecurityZoneRecord>> createRecordModel(RecordMeta<SecurityZoneRecord> meta) {
        return new RecordListModel<SecurityZoneRecord>(getRecordMeta()) {
            @Override
            protected SFieldMeta getSortField(SRecordMeta<SecurityZoneRecord> meta) {
                // Rows are ordered by the identity column rather than by name.
                return SecurityZoneRecord.Id;
            }
        };
    }

    @Override
    protected void addRecordInstanceActions(RepeatingView view, SecurityZoneRecord record) {
        // Don't allow edit/delete for "Default" zone
        if (record.getId() > 0L) {
            // Only ids above 0 receive the superclass's standard actions. Without this check the
            // reserved id-0 record could be edited or deleted from this page.
            super.addRecordInstanceActions(view, record);
        }
    }

    @Override
    protected void doDeleteRelatedRecords(PersistenceSession session, SecurityZoneRecord record) {
        // Table and column names come from the policy record metadata, and the zone id is bound
        // through the `?` placeholder. This runs on the session passed in for the zone delete.
        session.rawUpdateDB("DELETE FROM " + SecuredEntityPolicyRecord.META.getTableName() + " WHERE " + SecuredEntityPolicyRecord.ZoneId.getColumnName() + "=?", record.getId());
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

}
